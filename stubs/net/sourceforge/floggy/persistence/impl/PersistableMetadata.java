// Stands in for Floggy 1.3's impl.PersistableMetadata: which class a record store holds, and in which layout.
package net.sourceforge.floggy.persistence.impl;

public class PersistableMetadata {
    public final String className;
    public String recordStoreName;
    public int layout;
    int recordId;

    PersistableMetadata(String className) {
        this.className = className;
    }
}
