// Stands in for Floggy 1.3's Deletable: a stored class that cleans up after itself on delete.
package net.sourceforge.floggy.persistence;

public interface Deletable {
    void delete() throws FloggyException;
}
