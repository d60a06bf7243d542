/*
 * One event log entry: user, phone and lock identifiers, an action id, an integer value and a
 * detail string of three semicolon-separated parts, stamped with the current time when built.
 * externalize and internalize write and read the fields in the same fixed order behind a class
 * version number, so the two must change together.
 */
package se.calbevel.phone.core.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import se.calbevel.phone.core.util.FileLogger;
import se.calbevel.phone.core.util.Time;

public class LogItem {
	
	private String userName;
	private String timeStamp;
	private String phoneBT;
	private String lockBT;
	private int actionId;
	private String detail; // To store extra info for battery levels etc
	private int value;
	private int status;

    public static final int NORMAL  = 0;
    public static final int DELETED = 1;
    
	/**
	 * Empty constructor for objects that internalize then fills.
	 */
	public LogItem()
	{
	}

	public LogItem(String userName, String phoneBT, String lockBT, int actionId, int value){
		this.userName = userName;
		this.timeStamp = Time.getTimeStamp(true);
		this.phoneBT = phoneBT;
		this.lockBT = lockBT;
		this.actionId = actionId;
		
		// Lock actions 5, 12, 13, 14 and 15 carry a value
		if(actionId == EventLog.EVENT_LOCK_UPDATED || actionId == EventLog.EVENT_TEST_COVERAGE || actionId == EventLog.EVENT_TMP_KEY_USED || actionId == EventLog.EVENT_PASS_THRU_USED || actionId == EventLog.EVENT_BATTERY_CHANGE)
		{
			// For these events the value is kept and becomes the third detail part, so a value of
			// 37 gives "0;0;37". Other events store 0 and "0;0;0".
			this.value = value;
			this.detail = "0" + ";" + "0" + ";" + Integer.toString(this.value);
		}
		else
		{
			this.value = 0;
			this.detail = "0;0;0";
		}
		this.status = NORMAL;
	}

	public LogItem(String userName, String phoneBT, String lockBT, int actionId){
		this.userName = userName;
		this.timeStamp = Time.getTimeStamp(true);
		this.phoneBT = phoneBT;
		this.lockBT = lockBT;
		this.actionId = actionId;
		if(actionId == EventLog.EVENT_UNLOCK)
		{
			this.value = EventLog.getBatteryStatus();			// Get the latest battery level
			// The detail String has the format x;x;x
			this.detail = Integer.toString(this.value % 256) + ";" + Integer.toString(this.value / 256) + ";" + "0";	
			FileLogger.logMsg("Batt value = " + this.detail, FileLogger.AREA_DATA, FileLogger.INFO);
		}
		else if(actionId == EventLog.EVENT_PHONE_UPDATED)
		{
			this.value = 0;
			this.detail = "0;0;" + Model.getCoreVersion();
		}
		else
		{
			this.value = 0;
			this.detail = "0;0;0"; // a lock, leave or arrive event: saved with no value
		}
		this.status = NORMAL;
	}
	
	public int getStatus()		{ return this.status;	}
	public void setStatus(int aStatus)	{ this.status = aStatus;	}
	public int getActionId(){return actionId;}
	public int getValue(){return this.value;}
	
	public String getUserName(){return userName;}
	
	public String getPhoneBT(){return phoneBT;}

	public String getLockBT(){return lockBT;}

	public String getTimeStamp(){return timeStamp;} 
	
	public void externalize(DataOutputStream dos) throws IOException{
		// Version 2 adds the status int at the end; internalize reads it only when the stored
		// version is greater than 1.
		dos.writeInt(2);	// Class version
		dos.writeUTF(timeStamp);
		dos.writeUTF(userName);
		dos.writeUTF(phoneBT);
		dos.writeUTF(lockBT);
		dos.writeInt(actionId);
		dos.writeUTF(detail);
		dos.writeInt(value);
		dos.writeInt(this.status);	// Class version v2
	}
	public void internalize(DataInputStream dis) throws IOException{
		
		int version = dis.readInt();	// Class version
		
		timeStamp = dis.readUTF();
		userName = dis.readUTF();
		phoneBT = dis.readUTF();
		lockBT = dis.readUTF();
		actionId = dis.readInt();
		detail = dis.readUTF();
		value = dis.readInt();

		// A version 1 record has no status, so the field keeps its current value, which is 0
		// (NORMAL) for an object made with LogItem().
		if (version > 1)
		    this.status = dis.readInt();	    		
	}

	public String toString(){
		// actionId, value and status are not included in this text.
		return timeStamp + " " + userName + " " + phoneBT + " " + lockBT + " " + detail;
	}
	
	
}
