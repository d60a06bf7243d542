// Stands in for Floggy 1.3's Filter: picks the objects a find returns.
package net.sourceforge.floggy.persistence;

public interface Filter {
    boolean matches(Persistable persistable);
}
