/*
 * Bundles a User with five Vectors of visit-related data into one Floggy record. The User is
 * stored as a nested persistable and the Vectors follow it. __serialize and __deserialize must
 * keep the same field order. On deletion, delete passes serviceList, both exception lists and
 * alarmReasons to FloggyUtil.
 */
package se.jalrizo.mobile.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import net.sourceforge.floggy.persistence.Deletable;
import net.sourceforge.floggy.persistence.FloggyException;
import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.impl.FloggyOutputStream;
import net.sourceforge.floggy.persistence.impl.SerializationHelper;
import net.sourceforge.floggy.persistence.impl.__Persistable;

import se.jalrizo.mobile.util.FloggyUtil;

public class RequiredVisitData implements Persistable, Deletable, __Persistable {
	/**
	 * Transient, so it is never written by __serialize and is false on every loaded instance.
	 */
	public transient boolean hasUnsavedChanges = false;
	
	public User user;
    public Vector serviceList;
    public Vector visitExceptionCancel;
    public Vector visitExceptionMissed;
    public Vector plannedVisits;
    public Vector alarmReasons;
    /**
     * -1 until __setId assigns the record id.
     */
    public int __id = -1;
    
    public RequiredVisitData() {
        super();
    }
    
    /**
     * Each listed Vector goes through FloggyUtil.deleteVectorWithPersistables; __delete delegates
     * here.
     */
    public void delete() throws FloggyException {
        FloggyUtil.deleteVectorWithPersistables(serviceList);
        FloggyUtil.deleteVectorWithPersistables(visitExceptionCancel);
        FloggyUtil.deleteVectorWithPersistables(visitExceptionMissed);
        FloggyUtil.deleteVectorWithPersistables(alarmReasons);
    }

    public int __getId() {
        return __id;
    }

    public void __setId(int id) {
        __id = id;
    }

    public String getRecordStoreName() {
        return "RequiredVisitData750435544";
    }

    /**
     * Reads user first, then the five Vectors in the exact order __serialize writes them.
     * Reordering either side shifts every later field.
     */
    public void __deserialize(byte[] buffer, boolean lazy) throws Exception {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(buffer));
        // A fresh User is passed as the instance to fill, and the lazy flag is passed on
        // unchanged.
        user = (User) SerializationHelper.readPersistable(stream, new User(), lazy);
        serviceList = SerializationHelper.readVector(stream, lazy);
        visitExceptionCancel = SerializationHelper.readVector(stream, lazy);
        visitExceptionMissed = SerializationHelper.readVector(stream, lazy);
        plannedVisits = SerializationHelper.readVector(stream, lazy);
        alarmReasons = SerializationHelper.readVector(stream, lazy);
        stream.close();
    }

    public byte[] __serialize() throws Exception {
        FloggyOutputStream stream = new FloggyOutputStream();
        // The class name string must stay equal to User's fully qualified name, as it is written
        // alongside the nested object.
        SerializationHelper.writePersistable(stream, "se.jalrizo.mobile.data.User", user);
        SerializationHelper.writeVector(stream, serviceList);
        SerializationHelper.writeVector(stream, visitExceptionCancel);
        SerializationHelper.writeVector(stream, visitExceptionMissed);
        SerializationHelper.writeVector(stream, plannedVisits);
        SerializationHelper.writeVector(stream, alarmReasons);
        stream.flush();
        return stream.toByteArray();
    }

    public void __delete() throws Exception {
        delete();
    }
}
