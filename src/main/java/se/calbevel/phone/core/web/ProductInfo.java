/*
 * Serializes a set of product, licence and phone settings as strings to a binary stream and
 * restores them. externalize writes an int version header followed by the strings in a fixed
 * order, and internalize must read them back in that same order.
 */
package se.calbevel.phone.core.web;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ProductInfo
{
	/**
	 * Written as the stream header; internalize reads the two phone fields only when the header it
	 * reads equals 2.
	 */
	private static int protocolVersion = 2;
	
	public String SystemVersion;
	public String DatabaseIdentifier;
	public String WebserviceURL;
	public String CustomerName;
	public String LicenseKeyValid;
	public String ProductName;
	public String ProductVersion;
	public String ProductType;
	public String CacheValidTime;
	public String AutoLogoutTime;
	public String LicenseKey;
	public String PhoneNumber;
	public String PhoneName;
	
	/**
	 * Every field must be non-null, because DataOutputStream.writeUTF rejects null, and each
	 * value's modified UTF-8 form must fit in 65535 bytes.
	 */
	public void externalize(DataOutputStream os) throws IOException
	{
		os.writeInt(protocolVersion);
		os.writeUTF(LicenseKey);
		os.writeUTF(SystemVersion);
		os.writeUTF(DatabaseIdentifier);
		os.writeUTF(WebserviceURL);
		os.writeUTF(CustomerName);
		os.writeUTF(LicenseKeyValid);
		os.writeUTF(ProductName);
		os.writeUTF(ProductVersion);
		os.writeUTF(ProductType);
		os.writeUTF(CacheValidTime);
		os.writeUTF(AutoLogoutTime);
		os.writeUTF(PhoneName);
		os.writeUTF(PhoneNumber);
	}
	
	public void internalize(DataInputStream is) throws IOException
	{
		int version = is.readInt();
	    	this.LicenseKey = is.readUTF();
    		this.SystemVersion = is.readUTF();
    		this.DatabaseIdentifier = is.readUTF();
        	this.WebserviceURL = is.readUTF();
        	this.CustomerName = is.readUTF();
        	this.LicenseKeyValid = is.readUTF();
        	this.ProductName = is.readUTF();
        	this.ProductVersion = is.readUTF();
        	this.ProductType = is.readUTF();
        	this.CacheValidTime = is.readUTF();
        	this.AutoLogoutTime = is.readUTF();
        	// With any other header only eleven strings are consumed, so PhoneName and PhoneNumber
        	// keep whatever values they held before the call.
        	if ( version == 2 )
        	{
			this.PhoneName = is.readUTF();
			this.PhoneNumber = is.readUTF();
		}
	}
}
