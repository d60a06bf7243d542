// Stands in for Floggy 1.3's migration.Enumeration: the records of one class during a migration.
package net.sourceforge.floggy.persistence.migration;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import net.sourceforge.floggy.persistence.FloggyException;
import net.sourceforge.floggy.persistence.impl.MetadataManagerUtil;
import net.sourceforge.floggy.persistence.impl.PersistableManagerImpl;
import net.sourceforge.floggy.persistence.impl.__Persistable;

public class Enumeration {
    private final Class persistableClass;
    private final boolean lazy;
    private final int[] ids;
    private int next;
    private int current = -1; // id of the record nextElement() last returned

    Enumeration(Class persistableClass, boolean lazy) throws FloggyException {
        this.persistableClass = persistableClass;
        this.lazy = lazy;
        RecordStore rs = open();
        try {
            RecordEnumeration records = rs.enumerateRecords(null, null, false);
            ids = new int[records.numRecords()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = records.nextRecordId();
            }
        } catch (Exception e) {
            throw new FloggyException(e.toString());
        } finally {
            PersistableManagerImpl.closeRecordStore(rs);
        }
    }

    public boolean hasMoreElements() {
        return next < ids.length;
    }

    /** Loads the next record as an object of the class. */
    public Object nextElement() throws FloggyException {
        current = ids[next++];
        byte[] data;
        RecordStore rs = open();
        try {
            data = rs.getRecord(current);
        } catch (Exception e) {
            throw new FloggyException(e.toString());
        } finally {
            PersistableManagerImpl.closeRecordStore(rs);
        }
        try {
            __Persistable p = (__Persistable) persistableClass.newInstance();
            p.__deserialize(data, lazy);
            p.__setId(current);
            return p;
        } catch (Exception e) {
            throw new FloggyException(e.toString());
        }
    }

    /** Deletes the record that nextElement() last returned. */
    public void delete() throws FloggyException {
        if (current <= 0) {
            throw new FloggyException("There is no current record to delete: call nextElement() first");
        }
        RecordStore rs = open();
        try {
            rs.deleteRecord(current);
            current = -1;
        } catch (Exception e) {
            throw new FloggyException(e.toString());
        } finally {
            PersistableManagerImpl.closeRecordStore(rs);
        }
    }

    private RecordStore open() throws FloggyException {
        try {
            String name = ((__Persistable) persistableClass.newInstance()).getRecordStoreName();
            return PersistableManagerImpl.getRecordStore(name,
                    MetadataManagerUtil.getClassBasedMetadata(persistableClass.getName()));
        } catch (FloggyException e) {
            throw e;
        } catch (Exception e) {
            throw new FloggyException("Cannot create a " + persistableClass.getName() + ": " + e);
        }
    }
}
