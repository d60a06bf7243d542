/*
 * Holds one visit registration for a person and renders it as a TaskMessage XML document, choosing
 * the RegType and the extra tags from the visit status. It persists through Floggy in two records.
 * The TaskMessage superclass fields go into the superclass's record store. This class's record
 * begins with that record's id and then holds its own fields. __serialize and __deserialize must
 * keep the same field order, and __delete removes the superclass record by the stored id.
 */
package se.jalrizo.mobile.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Date;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.impl.FloggyOutputStream;
import net.sourceforge.floggy.persistence.impl.MetadataManagerUtil;
import net.sourceforge.floggy.persistence.impl.PersistableManagerImpl;
import net.sourceforge.floggy.persistence.impl.SerializationHelper;
import net.sourceforge.floggy.persistence.impl.__Persistable;

import se.jalrizo.mobile.dm800.data.Visit;
import se.jalrizo.mobile.util.CalendarUtil;
import se.jalrizo.mobile.util.XmlWriter;

public class VisitTaskMessage extends TaskMessage implements Persistable, __Persistable {
    public String ssn;
    public String operator;
    public String personnelId;
    public Vector performedServices;
    public String exceptionGuid;
    public int status;
    public Date visitStartTime;
    public String visitId;
    public String meNumber;
    
	/**
	 * Transient and not written by __serialize, so __deserialize never restores it; it holds
	 * whatever the constructor or setTimeToSend last set.
	 */
	private transient Date timeToSend;
    
    /**
     * Transient as well, so the sent flag lives only in memory and starts false on every new
     * instance.
     */
    transient boolean isSuccessfullySent;
    /**
     * Stays -1 until the persistence layer assigns a record id through __setId.
     */
    public int __id = -1;

    public void markAsSuccessfullySent() {
		isSuccessfullySent = true;
	}
    public boolean isSuccessfullySent() {
		return isSuccessfullySent;
	}
    
    public VisitTaskMessage() {
    	timeToSend = CalendarUtil.getTime();
	}
    
    public String toString() {
        return hashCode() + ":" + ssn + ":" + status;
    }
    
    public String getVisitId() {
        // Falls back to visitStartTime formatted by CalendarUtil when no explicit visitId was set.
        return visitId != null ? visitId : CalendarUtil.getDateTimeString(visitStartTime);
    }
    
	public void setTimeToSend(Date timeToSend) {
		this.timeToSend = timeToSend;
	}
	
	public Date getTimeToSend() {
		return timeToSend;
	}

	public String writeTaskMessage() {
        XmlWriter xml = new XmlWriter("TaskMessage");
        xml.startTag("PersonKey")
            .addTag("SSN", ssn)
          .endTag();
        xml.addTag("VisitID", getVisitId());
        // Only three statuses produce a RegType. Any other status writes no RegType, services or
        // exception id, but the common tags below are still written.
        if (status == Visit.STATUS_STARTED) {
            xml.addTag("RegType", "31");
        }
        else if (status == Visit.STATUS_SERVICED) {
            xml.addTag("RegType", "36");
            // Writes one Service element per entry, with each entry cast to String and its
            // DateTime left empty.
            for (int i = 0; i < performedServices.size(); i++) {
                xml.startTag("Service")
                    .addTag("DateTime", "")
                    .addTag("ServiceID", (String)performedServices.elementAt(i))
                  .endTag();
            }
        }
        else if (status == Visit.STATUS_FINISHED) {
            xml.addTag("RegType", "33");
            // VisitExceptID is optional and is omitted when no exception GUID is set.
            if (exceptionGuid != null) {
                xml.addTag("VisitExceptID", exceptionGuid);
            }
        }
        xml.addTag("PersonnelID", personnelId);
        xml.addTag("PersonnelName", operator);
        xml.addTag("DateTime", "");
        xml.addTag("DiffTime", String.valueOf(getTimeSpentInQueue()));
        writePresenceVerificationTag(xml);
        xml.addTag("MeNumber", meNumber);
        xml.endTag();
        return xml.toString();
    }

    public int __getId() {
        return __id;
    }

    public void __setId(int id) {
        __id = id;
    }

    public String getRecordStoreName() {
        // Record store for this class's own fields; the superclass part lives in the store named
        // by super.getRecordStoreName().
        return "VisitTaskMessage1715593749";
    }

    public void __deserialize(byte[] data, boolean lazy) throws Exception {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
        // The superclass part is stored as its own record; this record starts with its id
        RecordStore recordStore = PersistableManagerImpl.getRecordStore(super.getRecordStoreName(),
                MetadataManagerUtil.getClassBasedMetadata("se.jalrizo.mobile.data.TaskMessage"));
        int superId;
        byte[] superRecord;
        try {
            // The superclass id and record are read inside try so the store is closed even if
            // getRecord throws; the superclass data is decoded only after the store is closed.
            superId = stream.readInt();
            superRecord = recordStore.getRecord(superId);
        } finally {
            PersistableManagerImpl.closeRecordStore(recordStore);
        }
        super.__deserialize(superRecord, lazy);
        super.__setId(superId);
        // Reads must follow the write order in __serialize exactly: ssn, operator, personnelId,
        // performedServices, exceptionGuid, status, visitStartTime, visitId, meNumber.
        ssn = SerializationHelper.readString(stream);
        operator = SerializationHelper.readString(stream);
        personnelId = SerializationHelper.readString(stream);
        performedServices = SerializationHelper.readVector(stream, lazy);
        exceptionGuid = SerializationHelper.readString(stream);
        status = stream.readInt();
        visitStartTime = SerializationHelper.readDate(stream);
        visitId = SerializationHelper.readString(stream);
        meNumber = SerializationHelper.readString(stream);
        stream.close();
    }

    public byte[] __serialize() throws Exception {
        FloggyOutputStream stream = new FloggyOutputStream();
        // Save the superclass part first and reference it by its record id
        RecordStore recordStore = PersistableManagerImpl.getRecordStore(super.getRecordStoreName(),
                MetadataManagerUtil.getClassBasedMetadata("se.jalrizo.mobile.data.TaskMessage"));
        int superId;
        try {
            byte[] superData = super.__serialize();
            superId = super.__getId();
            // An id of zero or less means the superclass part has no record yet, so one is added
            // and its id kept. Otherwise the existing record is overwritten in place.
            if (superId <= 0) {
                superId = recordStore.addRecord(superData, 0, superData.length);
                super.__setId(superId);
            } else {
                recordStore.setRecord(superId, superData, 0, superData.length);
            }
        } finally {
            PersistableManagerImpl.closeRecordStore(recordStore);
        }
        // The superclass id goes first because __deserialize reads it before any other field.
        stream.writeInt(superId);
        SerializationHelper.writeString(stream, ssn);
        SerializationHelper.writeString(stream, operator);
        SerializationHelper.writeString(stream, personnelId);
        SerializationHelper.writeVector(stream, performedServices);
        SerializationHelper.writeString(stream, exceptionGuid);
        stream.writeInt(status);
        SerializationHelper.writeDate(stream, visitStartTime);
        SerializationHelper.writeString(stream, visitId);
        SerializationHelper.writeString(stream, meNumber);
        stream.flush();
        return stream.toByteArray();
    }

    public void __delete() throws Exception {
        super.__delete();
        RecordStore recordStore = PersistableManagerImpl.getRecordStore(super.getRecordStoreName(),
                MetadataManagerUtil.getClassBasedMetadata("se.jalrizo.mobile.data.TaskMessage"));
        try {
            // Removes the superclass record by id, then resets the id to 0. A later __serialize
            // then sees superId <= 0 and adds a fresh record instead of updating a deleted one.
            recordStore.deleteRecord(super.__getId());
            super.__setId(0);
        } finally {
            PersistableManagerImpl.closeRecordStore(recordStore);
        }
    }
}
