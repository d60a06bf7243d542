// Stands in for Floggy 1.3's impl.MetadataManagerUtil: the metadata handed to PersistableManagerImpl.getRecordStore.
package net.sourceforge.floggy.persistence.impl;

public class MetadataManagerUtil {
    public static PersistableMetadata getClassBasedMetadata(String className) {
        return new PersistableMetadata(className);
    }
}
