// Stands in for Floggy 1.3's Persistable: the marker of a class whose objects are stored.
package net.sourceforge.floggy.persistence;

public interface Persistable {
}
