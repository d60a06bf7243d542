// Stands in for Floggy 1.3's Comparator: orders the objects a find returns (negative: first one first).
package net.sourceforge.floggy.persistence;

public interface Comparator {
    int compare(Persistable p1, Persistable p2);
}
