/*
 * ListBase subclass that holds LockItem records and offers a linear lookup by address.
 */
package se.calbevel.phone.core.data;

import java.io.DataInputStream;

import se.calbevel.phone.core.bt.Util;
import se.calbevel.phone.core.util.Constants;

public class LockList extends ListBase {
	public LockList(boolean debug){
		super(debug);
	}	
	
	/**
	 * Returns the index of the first matching address, else KErrNotFound. The loop is bounded by
	 * the header's item count, not the vector size.
	 */
	public int findItem(byte[] address){
		
		for(int i = 0; i < getHeader().getItemCount(); i++){
		   LockItem item = (LockItem)getItems().elementAt(i);
			if(Util.compareAddress(address, item.getAddress())){
				return i;
			}
		}
		return Constants.KErrNotFound;
	}
	
	void unpackItem(DataInputStream dis)
	{
		LockItem item = new LockItem(false);
		item.unpack(dis, getHeader().getVersion());
		getItems().addElement(item);
	}

}
