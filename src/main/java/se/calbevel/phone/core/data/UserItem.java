/*
 * One user record read from a binary stream: a UTF user name, a fixed-size password field and a
 * level byte, followed by three padding bytes, then a count and that many 2-byte entries.
 */
package se.calbevel.phone.core.data;

import java.io.DataInputStream;

import se.calbevel.phone.core.util.Constants;
import se.calbevel.phone.core.util.Data;
import se.calbevel.phone.core.util.FileLogger;

public class UserItem {
	private String userName;
	private String passWord;
	private int userLevel;
	private int entryCount;
	private int[] entries;
	private boolean debug;
	
	

	
	public UserItem(boolean debug){
		this.debug = debug;
		
	}

/**
 * Returns the user name.
 * @return String
 */
	public String getUserName(){
	    return userName;
	}

	public String getPassWord(){
	    return passWord;
	}

	
	public int getUserLevel(){
	    return userLevel;
	}
    
	public void unpack(DataInputStream dis )
	{
			 try
			 {
				userName = dis.readUTF();
				
				StringBuffer s = new StringBuffer();
				// Passwordfälten är fixt till 44 tecken
				for(int i = 0; i < Constants.PASSWORD_SIZE; i++)
				{
				  byte t = dis.readByte();
				  // Each byte becomes one char directly, with no character-set decoding.
				  s.append((char) t);
				}
				passWord = s.toString();
				
				byte uLevel = dis.readByte();
				// The byte is read as unsigned, so 0xFF gives a level of 255 rather than -1.
				userLevel = uLevel < 0 ? 256 + uLevel : uLevel;

				dis.readByte();
				dis.readByte();
				dis.readByte(); // padding
				entryCount = Data.readUnsignedShort(dis);
				
				// A count of 0 gives an empty array; the 2-byte field allows counts up to 65535.
				entries = new int[entryCount];
					
				for(int i = 0; i < entryCount; i++)
					{
					entries[i] = Data.readUnsignedShort(dis);
					}
				}
				catch(Exception e)
				{
					FileLogger.logMsg("UserItem::unpack(): " + e.toString(),
									  FileLogger.AREA_DATA,
									  FileLogger.DETAILED);
					// The error is logged and rethrown unchecked, with only the message of the
					// original error.
					throw new RuntimeException(e.toString());
				}

					if(debug)
					dump();	

	}
			public void dump(){
				FileLogger.logMsg("User: " + userName + " " + entryCount,
				  FileLogger.AREA_DATA,
				  FileLogger.DETAILED);
				}

						
}
