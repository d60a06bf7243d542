/*
 * Holds one group record read from a binary stream, plus an active flag set by callers and four
 * lists created empty at construction. unpack reads the id and name, and from format version 7
 * also the auto-logout time, cache hours and a hidden flag. For older versions those fields stay
 * 0.
 */
package se.calbevel.phone.core.data;

import java.io.DataInputStream;

import se.calbevel.phone.core.util.Data;
import se.calbevel.phone.core.util.FileLogger;

public class GroupItem {
	private int  id;
	private String name;
	
    private int autoLogOutTime;
    private int cacheValidHours;
    private byte ctListHidden; 
	private UserList userList;
	private CareTakerList careTakerList;
	private LockList lockList;
    private ExternalIdList externalIdList;
    
	private boolean debug;
	/**
	 * False until setActive is called; unpack never changes it.
	 */
	private boolean active;

	public GroupItem(boolean debug){
		
		this.debug = debug;
		
		userList = new UserList(this.debug);
		lockList = new LockList(this.debug);
		careTakerList = new CareTakerList(this.debug);
		externalIdList = new ExternalIdList(this.debug);
		
	}
/**
 * Returns the active flag.
 * @return boolean
 */
public boolean isActive() {
	return active;
}

/**
 * True for flag bytes 1 to 127. 0 and negative values such as 0x80 give false.
 */
public boolean isCTListHidden(){
	if(ctListHidden >= 1)
		return true;
	else
		return false;
}


public void setActive(boolean active){
	this.active = active;
}

	public UserList getUserList() {
		return userList;
	}
/**
 * Returns the name.
 * @return String
 */
public String getName() {
	return name;
}

/**
 * Returns the id.
 * @return int
 */
public int getId() {
	return id;
}

/**
 * Returns the careTakerList.
 * @return CareTakerList
 */
public CareTakerList getCareTakerList() {
	return careTakerList;
}
public ExternalIdList getExternalIdList() {
    return externalIdList;
}

	public LockList getLockList() {
		return lockList;
	}

	public int getAutoLogOutTime() {
		return autoLogOutTime;
	}

	public int getCacheValidHours() {
		return cacheValidHours;
	}

public void unpack(DataInputStream dis, int version)
	{
		try{
			
			// The order follows the record layout: a 2-byte id and a UTF name, then from version 7
			// two 2-byte values, a flag byte and a padding byte.
			id = Data.readUnsignedShort(dis);
			name = dis.readUTF();
			if (version >= 7)
			{
			    this.autoLogOutTime = Data.readUnsignedShort(dis);
                this.cacheValidHours = Data.readUnsignedShort(dis);
	            this.ctListHidden = dis.readByte();
	            dis.readByte();		// padding
			}
			
		}
	  catch(Exception e){
			FileLogger.logMsg("groupItem::unpack(): " + e.toString(),
				  FileLogger.AREA_DATA,
				  FileLogger.DETAILED);
			// The failure is logged and rethrown unchecked, so List.readList catches it and
			// returns -3.
			throw new RuntimeException(e.toString());
		}


		if(debug)
		dump();
	}

	public void dump(){
			FileLogger.logMsg("Grp: " + name,
			  FileLogger.AREA_DATA,
			  FileLogger.DETAILED);
			}

}
