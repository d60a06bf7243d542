/*
 * Scans a vector of DeviceRecord entries for an address, ignoring expired records, and returns the
 * index of the first match or KErrNotFound.
 */
package se.calbevel.phone.core.data;

import java.util.Vector;

import se.calbevel.phone.core.bt.Util;
import se.calbevel.phone.core.util.Constants;
import se.calbevel.phone.core.util.Time;

final class ActiveKeyList extends Vector
{
	public final int findItem(byte[] address)
	{
		byte[] now = Time.getTime();
		for (int i = 0; i < this.size(); i++)
		{
			DeviceRecord tk = (DeviceRecord)elementAt(i);
			// A record is compared only if compareTime(now, expiry) is zero or negative.
			if (Time.compareTime(now, tk.getExpiry()) <= 0)
			{
				if(Util.compareAddress(address ,tk.getAddress()))
				{
					return i;
				}
			}
		}
		return Constants.KErrNotFound;
	}
}
