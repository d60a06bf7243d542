/*
 * Abstract base for outgoing messages that wait in a send queue. Subclasses supply the message
 * text through writeTaskMessage and can use writePresenceVerificationTag to add the shared XML
 * tags. The queue-entry time and the two presence fields are persisted. The send time and the
 * success flag are transient and live only in memory.
 */
package se.jalrizo.mobile.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Date;

import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.impl.FloggyOutputStream;
import net.sourceforge.floggy.persistence.impl.SerializationHelper;
import net.sourceforge.floggy.persistence.impl.__Persistable;

import se.jalrizo.mobile.util.CalendarUtil;
import se.jalrizo.mobile.util.XmlWriter;

public abstract class TaskMessage implements Persistable, __Persistable {
	//Time Done related:
	private Date timeWhenPutIntoQueue;
	
	/**
	 * Written unconditionally as the PresenceVerificationMethod tag.
	 */
	public String presenceVerificationMethod;
	/**
	 * Optional: the SttBtTagBatteryStatus tag is added only when this is non-null.
	 */
	public String btTagBatteryStatus;
	
	/**
	 * Not serialized; the constructor sets it to the creation time and setTimeToSend overrides it.
	 */
	private transient Date timeToSend;
	
	/**
	 * Not serialized; set only by markAsSuccessfullySent.
	 */
	transient boolean isSuccessfullySent;

	public int __id = -1;
	
	//The send status is always false when constructed, so no need to initalize it explicitly.
    public TaskMessage() {
        super();
        timeToSend = CalendarUtil.getTime(); //Now.
    }
    
    public void markAsSuccessfullySent() {
        isSuccessfullySent = true;
    }
    
    public boolean isSuccessfullySent() {
        return isSuccessfullySent;
    }
    
    /**
     * Returns the time spent in queue in seconds.
     */
    public int getTimeSpentInQueue() {
        // Returns 0 if setWhenPutIntoQueueTime was never called. Otherwise the millisecond
        // difference is divided by 1000, truncating, so 90,500 ms gives 90.
        if (timeWhenPutIntoQueue != null) {
            return (int)(CalendarUtil.getTime().getTime() - timeWhenPutIntoQueue.getTime())/1000;
        } else {
            return 0;
        }
    }
    public void setWhenPutIntoQueueTime() {
        timeWhenPutIntoQueue = CalendarUtil.getTime();
    }
    public Date getTimeWhenPutIntoQueue() {
        return timeWhenPutIntoQueue;
    }

    public void setTimeToSend(Date date) {
        timeToSend = date;
    }
    
    /**
     * Will, by default, for a new message return the time instance it was created at.
     * @return the timeToSend
     */
    public Date getTimeToSend() {
        return timeToSend;
    }
    
    /**
     * Subclasses return the complete message text to send.
     */
    public abstract String writeTaskMessage();
    
    protected void writePresenceVerificationTag(XmlWriter writer) {
        //<PresenceVerificationMethod>
        writer.addTag("PresenceVerificationMethod", presenceVerificationMethod);
        //<SttBtTagBatteryStatus>
        if (btTagBatteryStatus != null) {
            writer.addTag("SttBtTagBatteryStatus", btTagBatteryStatus);
        }
    }

    public int __getId() {
        return __id;
    }

    public void __setId(int id) {
        __id = id;
    }

    public String getRecordStoreName() {
        return "TaskMessage-121248156";
    }

    /**
     * Reads the queue time and the two presence strings in the same order __serialize writes them.
     */
    public void __deserialize(byte[] buffer, boolean lazy) throws Exception {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(buffer));
        timeWhenPutIntoQueue = SerializationHelper.readDate(stream);
        presenceVerificationMethod = SerializationHelper.readString(stream);
        btTagBatteryStatus = SerializationHelper.readString(stream);
        stream.close();
    }

    /**
     * timeToSend and isSuccessfullySent are left out of the bytes, so they do not survive storage.
     */
    public byte[] __serialize() throws Exception {
        FloggyOutputStream stream = new FloggyOutputStream();
        SerializationHelper.writeDate(stream, timeWhenPutIntoQueue);
        SerializationHelper.writeString(stream, presenceVerificationMethod);
        SerializationHelper.writeString(stream, btTagBatteryStatus);
        stream.flush();
        return stream.toByteArray();
    }

    /**
     * Nothing to cascade on deletion.
     */
    public void __delete() throws Exception {}
}
