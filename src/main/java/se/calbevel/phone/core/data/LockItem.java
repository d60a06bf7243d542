/*
 * One lock record read from a binary stream: a 6-byte address and a type byte, then either a
 * 2-byte lock id followed by 64 skipped bytes (before version 6) or a 2-byte flag word (version 6
 * and later). testFlag checks the flag word against the bit constants below.
 */
package se.calbevel.phone.core.data;

import java.io.DataInputStream;

import se.calbevel.phone.core.bt.Util;
import se.calbevel.phone.core.util.Data;
import se.calbevel.phone.core.util.FileLogger;

public class LockItem {
	private byte[] address = new byte[6];
	private byte   lockType;
	private int	   lockId;
	private int	   flags;   // Olika handliningsflaggor (intället för lockId)
	private boolean debug;
	
	
	public static final int LOCK_DOWNLOAD_KEYLIST_FLAG			= 1 << 0;
	public static final int LOCK_DOWNLOAD_TMPKEY_FLAG			= 1 << 1;
	public static final int LOCK_DOWNLOAD_KEYLIST_ONLINE_FLAG	= 1 << 3;
	public static final int LOCK_UPLOAD_SEEDS_FLAG				= 1 << 4;
	public static final int LOCK_CHECK_FOR_COVERAGE_FLAG		= 1 << 6;
	

	public LockItem(boolean debug){
		this.debug = debug;
	}

	public int getLockId(){
	    return lockId;
	}

	/**
	 * Returns the field itself, so a caller's changes to the array are seen by this item.
	 */
	public byte[] getAddress(){
	    return address;
	}
	
	public int getFlags(){
	    return flags;
	}

    public byte getLockType(){
        return lockType;
    }

    /**
     * True if any bit of the mask is set. With flags 0x11 it returns true for
     * LOCK_DOWNLOAD_KEYLIST_FLAG (bit 0) and LOCK_UPLOAD_SEEDS_FLAG (bit 4), and false for
     * LOCK_DOWNLOAD_TMPKEY_FLAG.
     */
    public boolean testFlag(int aFlag){
        if((flags & aFlag) != 0)
            return true;
        else
            return false;
    }

	public void unpack(DataInputStream dis, int version){

		try{
			dis.read(address);
			lockType = dis.readByte();
			
			if (version < 6)
			{
			    lockId	 = Data.readUnsignedShort(dis);
			    dis.skip(64);
			}
			else
			{
			    flags = Data.readUnsignedShort(dis);
			}
		}
		catch(Exception e){
			 FileLogger.logMsg("LockItem::unpack(): " + e.toString(),
				    FileLogger.AREA_DATA,
				    FileLogger.DETAILED);
			 throw new RuntimeException(e.toString());
		}

		if(debug)
		dump(); 		
	}

	private void dump(){
			// lockId stays 0 for version 6 records, which carry flags instead.
			FileLogger.logMsg("Lock: " + Util.addressToHex(address) + " : " + Integer.toString(lockId),
			  FileLogger.AREA_DATA,
			  FileLogger.DETAILED);
		}
}
