/*
 * Keeps UserItem entries read one at a time from a stream.
 */
package se.calbevel.phone.core.data;

import java.io.DataInputStream;

class UserList extends List	{
	public UserList(boolean debug){
		super(debug);
	}
	
	public int getItemSize(int Version)
            {
            // Version 3 records are 16 bytes; every other version uses 58.
            if(Version == 3)
                return 16;
            else
                return 58;

	}
	
	void unpackItem(DataInputStream dis)
	{
			UserItem item = new UserItem(false);
	
			item.unpack(dis);
			getItems().addElement(item);
	}
}
