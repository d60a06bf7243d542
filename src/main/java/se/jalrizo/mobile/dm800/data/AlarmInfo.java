/*
 * Holds one alarm's data and persists it through Floggy. __serialize writes the stored fields in a
 * fixed order and __deserialize reads them back in that same order, so the two methods must always
 * be changed together. The nested PersonInfo and the vectors are written through
 * SerializationHelper; delete, reached via __delete, removes those nested records, while
 * removeFromStorage removes the alarm record itself. store hands the object to AlarmInfoStorage,
 * and loadFully reloads it by its storage id, with isFullyLoaded checking personInfo's key to tell
 * whether that is needed.
 */
package se.jalrizo.mobile.dm800.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Date;
import java.util.Vector;

import net.sourceforge.floggy.persistence.Deletable;
import net.sourceforge.floggy.persistence.FloggyException;
import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.PersistableManager;
import net.sourceforge.floggy.persistence.impl.FloggyOutputStream;
import net.sourceforge.floggy.persistence.impl.SerializationHelper;
import net.sourceforge.floggy.persistence.impl.__Persistable;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.dm800.Dm800Client;
import se.jalrizo.mobile.storage.AlarmInfoStorage;
import se.jalrizo.mobile.util.FloggyUtil;

public class AlarmInfo implements Persistable, Deletable, __Persistable {	
    /**
     * Neither __serialize nor __deserialize touches this field, so it does not survive storage and
     * must be set again on an alarm loaded from a record.
     */
    public transient Dm800Client sender; 
    
    public String 		operator;
    public String 		alarmNr;
    public String		alarmTypeDescription;
    public String		status;
    public Date			timeRegistered;
    public Date			timeAnswered;
    public String 		alarmCode;
    public boolean      voiceAlarm;
    public Date			timeClosed;
    public PersonInfo   personInfo;
    public Vector		latestVisits;
    public Vector		plannedVisits;
    public Vector		latestAlarms;
    public String		alarmReasonID;
    public String		message;
    public String		senderId;
    public String		senderPort;
    public String		senderIpAddress;
    public String		operatorNo;
    public String		maxTimeMessage;
    public Date			timeVisitStarted;
    public Vector		serviceList;
    public Vector		performedServices;
    public String       personName;
    public String       presenceVerificationMethod;
    /**
     * Starts at -1 and is changed only through __setId, which is how Floggy keeps the record id on
     * the object.
     */
    public int          __id = -1;
    
    /**
     * Ensures personInfo is never null on a new alarm and that the verification method has a
     * default; __deserialize overwrites both.
     */
    public AlarmInfo() {
	    personInfo = new PersonInfo();
        presenceVerificationMethod = "None";
	}

    public boolean isVoiceAlarm() {
        return voiceAlarm;
    }

    /**
     * True only when there is no sender IP address and a registration time is set; for example,
     * timeRegistered set with senderIpAddress null gives true, and either an IP address or a
     * missing time gives false.
     */
    public boolean isDm80Alarm() {
        return senderIpAddress == null && timeRegistered != null;
    }
    
    public String getAlarmNr() {
        return alarmNr;
    }

    public String getOperator() {
        return operator;
    }

    public Date getTimeRegistered() {
        return timeRegistered;
    }

    public String getStatus() {
        return status;
    }
    
    /**
     * Prefers the stored person name and falls back to the alarm code, so the result is null only
     * when both are null.
     */
    public String getName() {
		if (personName != null) {
			return personName;
		}
        return alarmCode;
    }

    /**
     * Integer division truncates milliseconds: registered at 10:00:00.000 and closed at
     * 10:02:30.500 gives 150500 ms and returns 150. Returns 0 when either time is missing, and a
     * negative value if closed is earlier than registered.
     */
    public int getSecondsSpentOnAlarm() {
        if (timeClosed != null && timeRegistered != null) {
            long diff = timeClosed.getTime() - timeRegistered.getTime();
            return (int) (diff / 1000);
        }
        
        return 0;   
    }

	public boolean isVisitStarted() {
		return timeVisitStarted != null;
	}

    /**
     * Floggy calls Deletable.delete when the alarm is deleted, so the nested records stored with
     * it are removed too; the alarm's own record is not deleted here.
     */
    public void delete() throws FloggyException {
        FloggyUtil.deletePersistable(personInfo);
        FloggyUtil.deleteVectorWithPersistables(serviceList);
        FloggyUtil.deleteVectorWithPersistables(performedServices);
        FloggyUtil.deleteVectorWithPersistables(latestVisits);
        FloggyUtil.deleteVectorWithPersistables(plannedVisits);
        FloggyUtil.deleteVectorWithPersistables(latestAlarms);
    }

    public void store()
    {
        EventLog.add("Storing alarm.");
        AlarmInfoStorage.get().storeAlarmInfo(this);
    }

    /**
     * The isPersisted check skips alarms never saved, and a FloggyException is only logged, so
     * callers get no signal that deletion failed.
     */
    public void removeFromStorage() {
        try {
            EventLog.add("Removing revoked alarm.");
            if (PersistableManager.getInstance().isPersisted(this)) {
                PersistableManager.getInstance().delete(this);
            }
        } catch (FloggyException e) {
            EventLog.addError("Failed to delete revoked alarm.", e);
        }
    }

    /**
     * Uses a non-empty PersonInfo key as the sign that nested data is present; a null personInfo
     * also counts as not loaded.
     */
    public boolean isFullyLoaded() {
        return personInfo != null && personInfo.getKey().length() > 0;
    }

    /**
     * Looks up this object's storage id and reloads all fields into this same instance.
     */
    public void loadFully() throws FloggyException
    {
        int storageId = PersistableManager.getInstance().getId(this);
        
        EventLog.add("Loading Visit fully, storageID=" + storageId);
        PersistableManager.getInstance().load(this, storageId);
    }

    /**
     * Copies the person's name into personName so getName can return it; passing null clears
     * personInfo but keeps the previous personName.
     */
    public void setPersonInfo(PersonInfo personInfo_) {
        personInfo = personInfo_;
    	
        if (personInfo_ != null) {
        	personName = personInfo_.getName();
        }
    }

    public int __getId() {
        return __id;
    }

    public void __setId(int id) {
        __id = id;
    }

    /**
     * Fixed record store name; changing it would make Floggy look in a different store from the
     * one existing alarms were saved in.
     */
    public String getRecordStoreName() {
        return "AlarmInfo-582385920";
    }

    /**
     * Field order and types here must match __serialize exactly; reading one field out of step
     * misreads every field after it.
     */
    public void __deserialize(byte[] buffer, boolean lazy) throws Exception {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(buffer));
        operator = SerializationHelper.readString(stream);
        alarmNr = SerializationHelper.readString(stream);
        alarmTypeDescription = SerializationHelper.readString(stream);
        status = SerializationHelper.readString(stream);
        timeRegistered = SerializationHelper.readDate(stream);
        timeAnswered = SerializationHelper.readDate(stream);
        alarmCode = SerializationHelper.readString(stream);
        voiceAlarm = stream.readBoolean();
        timeClosed = SerializationHelper.readDate(stream);
        personInfo = (PersonInfo) SerializationHelper.readPersistable(stream, new PersonInfo(), lazy);
        latestVisits = SerializationHelper.readVector(stream, lazy);
        plannedVisits = SerializationHelper.readVector(stream, lazy);
        latestAlarms = SerializationHelper.readVector(stream, lazy);
        alarmReasonID = SerializationHelper.readString(stream);
        message = SerializationHelper.readString(stream);
        senderId = SerializationHelper.readString(stream);
        senderPort = SerializationHelper.readString(stream);
        senderIpAddress = SerializationHelper.readString(stream);
        operatorNo = SerializationHelper.readString(stream);
        maxTimeMessage = SerializationHelper.readString(stream);
        timeVisitStarted = SerializationHelper.readDate(stream);
        serviceList = SerializationHelper.readVector(stream, lazy);
        performedServices = SerializationHelper.readVector(stream, lazy);
        personName = SerializationHelper.readString(stream);
        presenceVerificationMethod = SerializationHelper.readString(stream);
        stream.close();
    }

    /**
     * PersonInfo is written with its class name so it can be read back as that type; the vectors
     * are written through writeVector.
     */
    public byte[] __serialize() throws Exception {
        FloggyOutputStream stream = new FloggyOutputStream();
        SerializationHelper.writeString(stream, operator);
        SerializationHelper.writeString(stream, alarmNr);
        SerializationHelper.writeString(stream, alarmTypeDescription);
        SerializationHelper.writeString(stream, status);
        SerializationHelper.writeDate(stream, timeRegistered);
        SerializationHelper.writeDate(stream, timeAnswered);
        SerializationHelper.writeString(stream, alarmCode);
        stream.writeBoolean(voiceAlarm);
        SerializationHelper.writeDate(stream, timeClosed);
        SerializationHelper.writePersistable(stream, "se.jalrizo.mobile.dm800.data.PersonInfo", personInfo);
        SerializationHelper.writeVector(stream, latestVisits);
        SerializationHelper.writeVector(stream, plannedVisits);
        SerializationHelper.writeVector(stream, latestAlarms);
        SerializationHelper.writeString(stream, alarmReasonID);
        SerializationHelper.writeString(stream, message);
        SerializationHelper.writeString(stream, senderId);
        SerializationHelper.writeString(stream, senderPort);
        SerializationHelper.writeString(stream, senderIpAddress);
        SerializationHelper.writeString(stream, operatorNo);
        SerializationHelper.writeString(stream, maxTimeMessage);
        SerializationHelper.writeDate(stream, timeVisitStarted);
        SerializationHelper.writeVector(stream, serviceList);
        SerializationHelper.writeVector(stream, performedServices);
        SerializationHelper.writeString(stream, personName);
        SerializationHelper.writeString(stream, presenceVerificationMethod);
        // Flushes so all buffered writes are included in the returned bytes.
        stream.flush();
        return stream.toByteArray();
    }

    /**
     * Floggy's deletion hook, delegating to delete so nested records are removed first.
     */
    public void __delete() throws Exception {
        delete();
    }
}
