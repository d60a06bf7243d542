package se.calbevel.phone.core.bt;

import javax.bluetooth.LocalDevice;

import se.calbevel.phone.core.util.FileLogger;

public class Util
{
	public static String addressToHex(byte[] address)
	{
		StringBuffer res = new StringBuffer();
		// Reads exactly the first 6 bytes and gives 12 lowercase hex digits, each byte
		// zero-padded, e.g. 0x0A becomes "0a".
		for (int j = 0; j < 6; j++)
		{
			int i = address[j];
			if (i < 0)
				i += 256;
			if (i < 0x10)
				res.append("0");
			res.append(Integer.toHexString(i));
		}
		return res.toString();
	}

	/**
	 * Convert a hex text string into an array of bytes
	 * 
	 * @param in_text hex text
	 *  
	 * @return array of bytes 
	 */
	public static byte[] hexToByteArray(String in_text)
	{
		int len;
		char ch;
		
		// Upper-casing means only 'A'-'F' must be handled, e.g. "0a1B" gives {0x0A, 0x1B}.
		in_text = in_text.toUpperCase();
		len = in_text.length()/2;
		byte[] out_data = new byte[len];
		
		for (int j = 0; j < in_text.length(); j = j + 2)
		{
			ch = in_text.charAt(j);
			int tmpi = (int) ((ch >= 'A' ? ch-'A'+10: ch-'0'));
			
			ch = in_text.charAt(j+1);
			tmpi = (tmpi << 4) + ((int) ((ch >= 'A' ? ch-'A'+10: ch-'0')));
			
			out_data[j/2] = (byte)tmpi;
		}
		return out_data;
	}
	
	public static String bufferToHex(byte[] buffer,int length)
	{
		StringBuffer res = new StringBuffer();
		for (int j=0;j<length;j++)
		{
			int i=buffer[j];
			if (i<0)
				i+=256;
			if (i<0x10)	res.append("0");
			res.append(Integer.toHexString(i));
		}
		return res.toString();
	}

	/**
	 * Checks if two BT addresses are equal
	 * 
	 * @param a1
	 * @param a2
	 * 
	 * @return boolean
	 */
	public static boolean compareAddress(byte[] a1, byte[] a2)
	{
		// Only the first 6 bytes are compared; either array must hold at least 6.
		for (int j = 0; j < 6; j++)
			if (a1[j] != a2[j])
				return false;

		return true;
	}

	/**
	 * Get the local BT address in text format
	 * 
	 * @return text
	 */
	public static String getBTAddress()
	{
		// Returns an empty string when the local device cannot be reached.
		String btaddr = "";
		try
		{
			btaddr = LocalDevice.getLocalDevice().getBluetoothAddress();
		}
		catch (Exception e)
		{
			FileLogger.logMsg(e.toString(), FileLogger.AREA_BT, FileLogger.ERROR);
		}
		return btaddr;
	}
}
