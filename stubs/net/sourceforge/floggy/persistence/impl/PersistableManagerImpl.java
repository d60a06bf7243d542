// Stands in for Floggy 1.3's impl.PersistableManagerImpl: opens the record stores and keeps, in the
// record store "FloggyMetadata", which class each one holds and the record layout it was written in.
package net.sourceforge.floggy.persistence.impl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import net.sourceforge.floggy.persistence.FloggyException;

public class PersistableManagerImpl {
    /** The layout of the records this version writes (see SerializationHelper). */
    public static final int LAYOUT = 1;

    private static final String METADATA_STORE = "FloggyMetadata";

    private static Hashtable metadata; // record store name -> PersistableMetadata

    public static synchronized RecordStore getRecordStore(String name, PersistableMetadata classMetadata)
            throws FloggyException {
        if (!getMetadata().containsKey(name)) {
            classMetadata.recordStoreName = name;
            classMetadata.layout = LAYOUT;
            saveMetadata(classMetadata);
            metadata.put(name, classMetadata);
        }
        try {
            return RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
            throw new FloggyException("Cannot open record store " + name + ": " + e);
        }
    }

    public static void closeRecordStore(RecordStore recordStore) throws FloggyException {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
            throw new FloggyException("Cannot close record store: " + e);
        }
    }

    /** The metadata of every record store this layer has opened, by record store name. */
    public static synchronized Hashtable getMetadata() throws FloggyException {
        if (metadata == null) {
            Hashtable read = new Hashtable();
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore(METADATA_STORE, true);
                RecordEnumeration records = rs.enumerateRecords(null, null, false);
                while (records.hasNextElement()) {
                    int id = records.nextRecordId();
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(id)));
                    PersistableMetadata m = new PersistableMetadata(in.readUTF());
                    m.recordStoreName = in.readUTF();
                    m.layout = in.readInt();
                    m.recordId = id;
                    read.put(m.recordStoreName, m);
                }
            } catch (Exception e) {
                throw new FloggyException("Cannot read " + METADATA_STORE + ": " + e);
            } finally {
                close(rs);
            }
            metadata = read;
        }
        return metadata;
    }

    /** Writes a record store's entry in the metadata store, as a new record or over its old one. */
    public static synchronized void saveMetadata(PersistableMetadata m) throws FloggyException {
        RecordStore rs = null;
        try {
            FloggyOutputStream out = new FloggyOutputStream();
            out.writeUTF(m.className);
            out.writeUTF(m.recordStoreName);
            out.writeInt(m.layout);
            byte[] data = out.toByteArray();
            rs = RecordStore.openRecordStore(METADATA_STORE, true);
            if (m.recordId > 0) {
                rs.setRecord(m.recordId, data, 0, data.length);
            } else {
                m.recordId = rs.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
            throw new FloggyException("Cannot write " + METADATA_STORE + ": " + e);
        } finally {
            close(rs);
        }
    }

    private static void close(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // already closed
        }
    }
}
