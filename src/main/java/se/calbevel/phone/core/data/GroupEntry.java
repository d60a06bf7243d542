/*
 * Holds one group record read from a binary stream, along with four per-group lists that are
 * created empty at construction. unpack reads the id and name. For format version 7 or later it
 * also reads the auto-logout time, the cache validity hours and a hidden flag; for older versions
 * those fields stay 0.
 */
package se.calbevel.phone.core.data;

import java.io.DataInputStream;

import se.calbevel.phone.core.util.Data;
import se.calbevel.phone.core.util.FileLogger;

final class GroupEntry {
	private int  id;
	private String name;
	
    private int autoLogOutTime;
    private int cacheValidHours;
    private byte ctListHidden; 
	private UserItemList userList;
	private CareTakerList careTakerList;
	private LockList lockList;
    private ExternalIdList externalIdList;
    
	private boolean debug = false;

	public GroupEntry(boolean debug){
		
		this.debug = debug;
		userList = new UserItemList(this.debug);
		lockList = new LockList(this.debug);
		careTakerList = new CareTakerList(this.debug);
		externalIdList = new ExternalIdList(this.debug);
		
	}

/**
 * Flag bytes from 1 to 127 count as hidden. 0 and negative bytes such as 0x80 (read as -128) do
 * not.
 */
public final boolean isCTListHidden()
{
	if(ctListHidden >= 1)
		return true;
	else
		return false;
}

	public final UserItemList getUserList() {
		return userList;
	}

/**
 * Returns the name.
 * @return String
 */
public final String getName() {
	return name;
}

/**
 * Returns the id.
 * @return int
 */
public final int getId() {
	return id;
}

/**
 * Returns the careTakerList.
 * @return CareTakerList
 */
public final CareTakerList getCareTakerList() {
	return careTakerList;
}

public final ExternalIdList getExternalIdList() {
    return externalIdList;
}

	public final LockList getLockList() {
		return lockList;
	}

	public final int getAutoLogOutTime() {
		return autoLogOutTime;
	}

	public final int getCacheValidHours() {
		return cacheValidHours;
	}

public final void unpack(DataInputStream dis, int version)
	{
		try{
			
			// Fields must be read in file order: a 2-byte id and a UTF name, then for version 7
			// two 2-byte values, the flag byte and one padding byte.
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
			// Read failures are logged, then rethrown as an unchecked exception carrying only the
			// original message.
			throw new RuntimeException(e.toString());
		}


		if(debug)
		FileLogger.logMsg("Grp: " + name,
			  FileLogger.AREA_DATA,
			  FileLogger.DETAILED);
	}

}
