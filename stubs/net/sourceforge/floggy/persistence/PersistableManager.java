// Stands in for Floggy 1.3's PersistableManager: stores each Persistable as one record, the bytes of its
// woven __serialize(), in the MIDP record store named by its getRecordStoreName(); the record id is its id.
package net.sourceforge.floggy.persistence;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import net.sourceforge.floggy.persistence.impl.MetadataManagerUtil;
import net.sourceforge.floggy.persistence.impl.PersistableManagerImpl;
import net.sourceforge.floggy.persistence.impl.PersistableMetadata;
import net.sourceforge.floggy.persistence.impl.__Persistable;

public class PersistableManager {
    private static PersistableManager instance;

    public static synchronized PersistableManager getInstance() {
        if (instance == null) {
            instance = new PersistableManager();
        }
        return instance;
    }

    /** Saves the object as a new record, or over its record if it has one, and returns its id. */
    public synchronized int save(Persistable persistable) throws FloggyException {
        __Persistable p = (__Persistable) persistable;
        try {
            byte[] data = p.__serialize(); // saves nested objects first
            RecordStore rs = open(p);
            try {
                int id = p.__getId();
                if (id > 0) {
                    try {
                        rs.setRecord(id, data, 0, data.length);
                        return id;
                    } catch (InvalidRecordIDException gone) {
                        // its record was deleted (e.g. by deleteAll): store it anew
                    }
                }
                id = rs.addRecord(data, 0, data.length);
                p.__setId(id);
                return id;
            } finally {
                PersistableManagerImpl.closeRecordStore(rs);
            }
        } catch (Exception e) {
            throw floggyException(e);
        }
    }

    public synchronized void load(Persistable persistable, int id) throws FloggyException {
        load((__Persistable) persistable, id, false);
    }

    public ObjectSet find(Class persistableClass, Filter filter, Comparator comparator) throws FloggyException {
        return find(persistableClass, filter, comparator, false);
    }

    /**
     * Loads every stored object of the class that the filter (if any) matches, sorted by the comparator
     * (by id if none). Lazily loaded objects have their nested Persistables left null.
     */
    public synchronized ObjectSet find(Class persistableClass, Filter filter, Comparator comparator, boolean lazy)
            throws FloggyException {
        Vector records = records(newInstance(persistableClass), false);
        Vector result = new Vector(records.size());
        for (int i = 0; i < records.size(); i++) {
            Object[] record = (Object[]) records.elementAt(i);
            __Persistable p = newInstance(persistableClass);
            fill(p, ((Integer) record[0]).intValue(), (byte[]) record[1], lazy);
            if (filter == null || filter.matches((Persistable) p)) {
                int at = result.size();
                while (at > 0 && compare(comparator, (Persistable) result.elementAt(at - 1), (Persistable) p) > 0) {
                    at--;
                }
                result.insertElementAt(p, at);
            }
        }
        return new ObjectSet(result);
    }

    /** Deletes the object's record after its woven __delete (parent record, Deletable.delete). */
    public synchronized void delete(Persistable persistable) throws FloggyException {
        __Persistable p = (__Persistable) persistable;
        int id = p.__getId();
        if (id <= 0) {
            throw new FloggyException("Not stored: " + persistable);
        }
        try {
            p.__delete();
            RecordStore rs = open(p);
            try {
                rs.deleteRecord(id);
            } finally {
                PersistableManagerImpl.closeRecordStore(rs);
            }
        } catch (Exception e) {
            throw floggyException(e);
        }
        p.__setId(0);
    }

    /** Deletes every record in every record store this layer has written. */
    public synchronized void deleteAll() throws FloggyException {
        Enumeration stores = PersistableManagerImpl.getMetadata().elements();
        while (stores.hasMoreElements()) {
            PersistableMetadata m = (PersistableMetadata) stores.nextElement();
            records(PersistableManagerImpl.getRecordStore(m.recordStoreName, m), true);
        }
    }

    /**
     * Deletes every stored object of the class. Each is loaded to run its __delete (parent record,
     * Deletable.delete) where it can be; a record that cannot be loaded is deleted all the same.
     */
    public synchronized void deleteAll(Class persistableClass) throws FloggyException {
        Vector records = records(newInstance(persistableClass), false);
        for (int i = 0; i < records.size(); i++) {
            Object[] record = (Object[]) records.elementAt(i);
            try {
                __Persistable p = newInstance(persistableClass);
                fill(p, ((Integer) record[0]).intValue(), (byte[]) record[1], false);
                p.__delete();
            } catch (Exception unreadable) {
                // nothing more to clean up after it
            }
        }
        records(newInstance(persistableClass), true);
    }

    public boolean isPersisted(Persistable persistable) {
        return ((__Persistable) persistable).__getId() > 0;
    }

    public int getId(Persistable persistable) {
        return ((__Persistable) persistable).__getId();
    }

    private void load(__Persistable p, int id, boolean lazy) throws FloggyException {
        byte[] data;
        RecordStore rs = open(p);
        try {
            data = rs.getRecord(id);
        } catch (Exception e) {
            throw floggyException(e);
        } finally {
            PersistableManagerImpl.closeRecordStore(rs);
        }
        fill(p, id, data, lazy);
    }

    private static void fill(__Persistable p, int id, byte[] data, boolean lazy) throws FloggyException {
        try {
            p.__deserialize(data, lazy);
        } catch (Exception e) {
            throw floggyException(e);
        }
        p.__setId(id);
    }

    /** The {id, bytes} of every record of the object's record store; deletes them all if asked. */
    private static Vector records(__Persistable p, boolean delete) throws FloggyException {
        return records(open(p), delete);
    }

    private static Vector records(RecordStore rs, boolean delete) throws FloggyException {
        Vector records = new Vector();
        try {
            RecordEnumeration ids = rs.enumerateRecords(null, null, false);
            while (ids.hasNextElement()) {
                int id = ids.nextRecordId();
                if (delete) {
                    rs.deleteRecord(id);
                } else {
                    records.addElement(new Object[] { new Integer(id), rs.getRecord(id) });
                }
            }
        } catch (Exception e) {
            throw floggyException(e);
        } finally {
            PersistableManagerImpl.closeRecordStore(rs);
        }
        return records;
    }

    private static int compare(Comparator comparator, Persistable p1, Persistable p2) {
        if (comparator != null) {
            return comparator.compare(p1, p2);
        }
        return ((__Persistable) p1).__getId() - ((__Persistable) p2).__getId();
    }

    private static __Persistable newInstance(Class persistableClass) throws FloggyException {
        try {
            return (__Persistable) persistableClass.newInstance();
        } catch (Exception e) {
            throw new FloggyException("Cannot create a " + persistableClass.getName() + ": " + e);
        }
    }

    private static RecordStore open(__Persistable p) throws FloggyException {
        return PersistableManagerImpl.getRecordStore(p.getRecordStoreName(),
                MetadataManagerUtil.getClassBasedMetadata(p.getClass().getName()));
    }

    private static FloggyException floggyException(Exception e) {
        return e instanceof FloggyException ? (FloggyException) e : new FloggyException(e.toString());
    }
}
