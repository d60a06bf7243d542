/*
 * Holds an alarm task message, renders it as a TaskMessage XML document, and stores it with the
 * Floggy persistence layer. Storage is split across two record stores. The inherited TaskMessage
 * part is saved as its own record in the TaskMessage store. This class's record begins with that
 * record's id and is followed by the alarm fields. __serialize and __deserialize read and write
 * fields by position, so both must keep the same order.
 */
package se.jalrizo.mobile.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.impl.FloggyOutputStream;
import net.sourceforge.floggy.persistence.impl.MetadataManagerUtil;
import net.sourceforge.floggy.persistence.impl.PersistableManagerImpl;
import net.sourceforge.floggy.persistence.impl.SerializationHelper;
import net.sourceforge.floggy.persistence.impl.__Persistable;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.util.XmlWriter;

public class AlarmTaskMessage extends TaskMessage implements Persistable, __Persistable {
	/**
	 * Stored with the record but never written into the XML produced by writeTaskMessage.
	 */
	public int timeSpentOnAlarm;

	//Alarm related:
    public String alarmNr;
    public String alarmCode;
    public String operator;
    public String personnelId;
    public String alarmReasonID;
    public String meNumber;

    // These shadow the fields of TaskMessage and are stored separately.
    public String presenceVerificationMethod;
    public String btTagBatteryStatus;

    /**
     * Record id of this object's own record; -1 until an id is given through __setId.
     */
    public int __id = -1;

    /* (non-Javadoc)
     * @see se.jalrizo.mobile.data.TaskMessage#writeTaskMessage()
     */
    public String writeTaskMessage() {
    	EventLog.add("AlarmTaskMessage call.");
    	XmlWriter writer = new XmlWriter("TaskMessage");
		//	<PersonKey>
		writer.startTag("PersonKey").addTag("AlarmCode",alarmCode).endTag();
		writer.addTag("AlarmNr", alarmNr);
		writer.addTag("RegType", "");
		writer.addTag("PersonnelID", personnelId);
		writer.addTag("PersonnelName", operator);
		writer.addTag("AlarmReasonID", alarmReasonID);
		writer.addTag("DateTime", "");
		// Derived from the inherited queue time rather than from timeSpentOnAlarm.
		writer.addTag("DiffTime", String.valueOf(getTimeSpentInQueue()));
		
		// <PresenceVerificationMethod>
        writer.addTag("PresenceVerificationMethod", presenceVerificationMethod);
        // <SttBtTagBatteryStatus>
        if (btTagBatteryStatus != null) {
            // This is the only optional element; every other tag is written even when its field is
            // null.
            writer.addTag("SttBtTagBatteryStatus", btTagBatteryStatus);
        }
		
		//<MeNumber>
		writer.addTag("MeNumber", meNumber);
    	// Closes the last element left open on the writer before the XML text is taken.
    	writer.endTag();

        return writer.toString();
    }

    public int __getId() {
        return __id;
    }

    public void __setId(int id) {
        __id = id;
    }

    public String getRecordStoreName() {
        // Names the record store for this class's own records, which is separate from the store
        // read through super.getRecordStoreName().
        return "AlarmTaskMessage1040479567";
    }

    public void __deserialize(byte[] buffer, boolean lazy) throws Exception {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(buffer));
        // The superclass part is stored as its own record in the TaskMessage record store.
        RecordStore recordStore = PersistableManagerImpl.getRecordStore(super.getRecordStoreName(),
                MetadataManagerUtil.getClassBasedMetadata("se.jalrizo.mobile.data.TaskMessage"));
        int superId;
        byte[] superRecord;
        try {
            // The first int of every record is the id of the matching superclass record, written
            // first by __serialize.
            superId = stream.readInt();
            superRecord = recordStore.getRecord(superId);
        } finally {
            // The store is closed in finally so a failed read does not leave it open; the
            // superclass bytes are decoded only after it is closed.
            PersistableManagerImpl.closeRecordStore(recordStore);
        }
        super.__deserialize(superRecord, lazy);
        super.__setId(superId);
        // Fields follow in exactly the order __serialize writes them, with timeSpentOnAlarm first
        // and btTagBatteryStatus last.
        timeSpentOnAlarm = stream.readInt();
        alarmNr = SerializationHelper.readString(stream);
        alarmCode = SerializationHelper.readString(stream);
        operator = SerializationHelper.readString(stream);
        personnelId = SerializationHelper.readString(stream);
        alarmReasonID = SerializationHelper.readString(stream);
        meNumber = SerializationHelper.readString(stream);
        presenceVerificationMethod = SerializationHelper.readString(stream);
        btTagBatteryStatus = SerializationHelper.readString(stream);
        stream.close();
    }

    public byte[] __serialize() throws Exception {
        FloggyOutputStream stream = new FloggyOutputStream();
        RecordStore recordStore = PersistableManagerImpl.getRecordStore(super.getRecordStoreName(),
                MetadataManagerUtil.getClassBasedMetadata("se.jalrizo.mobile.data.TaskMessage"));
        int superId;
        try {
            byte[] superBytes = super.__serialize();
            superId = super.__getId();
            // An id of 0 or less means the superclass part has no record yet, so a new one is
            // added and its id is kept. For example, an id of 0 left by __delete leads here to a
            // fresh record.
            if (superId <= 0) {
                superId = recordStore.addRecord(superBytes, 0, superBytes.length);
                super.__setId(superId);
            } else {
                // An existing superclass record is overwritten in place, so its id stays the same.
                recordStore.setRecord(superId, superBytes, 0, superBytes.length);
            }
        } finally {
            PersistableManagerImpl.closeRecordStore(recordStore);
        }
        // The superclass record id is written ahead of the alarm fields so that __deserialize can
        // find that record again.
        stream.writeInt(superId);
        stream.writeInt(timeSpentOnAlarm);
        SerializationHelper.writeString(stream, alarmNr);
        SerializationHelper.writeString(stream, alarmCode);
        SerializationHelper.writeString(stream, operator);
        SerializationHelper.writeString(stream, personnelId);
        SerializationHelper.writeString(stream, alarmReasonID);
        SerializationHelper.writeString(stream, meNumber);
        SerializationHelper.writeString(stream, presenceVerificationMethod);
        SerializationHelper.writeString(stream, btTagBatteryStatus);
        stream.flush();
        return stream.toByteArray();
    }

    public void __delete() throws Exception {
        super.__delete();
        RecordStore recordStore = PersistableManagerImpl.getRecordStore(super.getRecordStoreName(),
                MetadataManagerUtil.getClassBasedMetadata("se.jalrizo.mobile.data.TaskMessage"));
        try {
            recordStore.deleteRecord(super.__getId());
            // Resetting the id to 0 makes a later __serialize add a new superclass record instead
            // of writing to the deleted one.
            super.__setId(0);
        } finally {
            PersistableManagerImpl.closeRecordStore(recordStore);
        }
    }
}
