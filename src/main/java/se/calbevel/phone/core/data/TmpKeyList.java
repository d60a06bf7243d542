/*
 * Vector of TmpKeyItem entries, each with a use count, looked up by address among the entries
 * whose timestamp has not passed.
 */
package se.calbevel.phone.core.data;

import java.util.Vector;

import se.calbevel.phone.core.bt.Util;
import se.calbevel.phone.core.util.Constants;
import se.calbevel.phone.core.util.Time;

public class TmpKeyList extends Vector
{
	public void addItem(byte[] keyItem)
	{
		// A duplicate is ignored only while the earlier entry still passes findItem's time check.
		if(findItem(keyItem) == Constants.KErrNotFound)
		{
			this.addElement(new TmpKeyItem(keyItem));
		}
	}
	public int findItem(byte[] btAddress)
	{
		byte[] now = Time.getTime();
		for (int i = 0; i < this.size(); i++)
		{
			TmpKeyItem tk = (TmpKeyItem)elementAt(i);

			int compt = 0;
			compt = Time.compareTime(now,tk.getTimeStamp());
			if (compt <= 0)
			{
				if(Util.compareAddress(btAddress ,tk.getBTAddress()))
				{
					return i;
				}
			}
		}
		return Constants.KErrNotFound;
	}
	public byte[] getKey(int aNum)
	{
		TmpKeyItem tk = (TmpKeyItem)elementAt(aNum);
		return tk.getKey();
	}

	public void deleteItem(byte[] btAddress)
	{
		int tmpPos = findItem(btAddress);
		if(tmpPos != Constants.KErrNotFound)
		{
			TmpKeyItem tmpKey = (TmpKeyItem) this.elementAt(tmpPos);
			if (tmpKey.getCount() > 0)
			{
				tmpKey.decCount();
			}
			// Removing and re-appending moves a key that is still in use to the end. A count of 2
			// becomes 1 and the key is re-added; a count of 1 becomes 0 and the key is dropped.
			this.removeElementAt(tmpPos);
			if(tmpKey.getCount() > 0)
			{
				this.addElement( tmpKey );
			}
		}
	}
}
