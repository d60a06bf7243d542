/*
 * Splits a 108-byte record into a 6-byte address, 5-byte time stamp, one count byte and 96-byte
 * key.
 */
package se.calbevel.phone.core.data;

public class TmpKeyItem
{
	private byte[] btAddress = new byte[6];
	private byte[] timeStamp = new byte[5];
	private byte[] key = new byte[96];
	private int count;

	public TmpKeyItem(byte[] data)
	{
		// Any other length leaves every array zero-filled and count at 0.
		if(data.length == 108) {
			for(int i = 0; i < 6; i++) btAddress[i] = data[i];
			for(int i = 0; i < 5; i++) timeStamp[i] = data[i+6];
			// Reads byte 11 as unsigned, so 0xFF (-1) gives 255.
			count=(data[11] < 0 ? (256 + data[11]) : data[11]);
			for(int i = 0; i < 96; i++) key[i] = data[i+12];
		}
		
	}
    
	public byte[] getBTAddress(){return btAddress;}
	public byte[] getTimeStamp(){ return timeStamp; }
	public byte[] getKey(){ return key; }
	public int getCount(){ return count; }
	public void decCount(){ count--; }
}
