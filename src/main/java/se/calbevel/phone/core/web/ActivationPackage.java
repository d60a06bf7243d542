/*
 * Holds a phone's activation details as public strings and converts them to and from a binary
 * stream. externalize writes a format version and then all thirteen fields with writeUTF in a
 * fixed order, and internalize must read them back in exactly that order. Only version 2 streams
 * carry the phone name and number.
 */
package se.calbevel.phone.core.web;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ActivationPackage 
{
	public String CustomerName;
	public String LicenseKey;
	public String LicenseKeyValid;
	public String WebserviceURL;
	public String ProductVersion;
	public String ProductName;
	public String ProductType;
	public String SystemVersion;
	public String AutoLogoutTime;
	public String CashValidTime;
	public String PhoneName;
	public String PhoneNumber;
	public String DatabaseIdentifier;
	
	/**
	 * Written first so that internalize can tell whether the phone fields follow.
	 */
	private static int formatVersion = 2;
    
    /**
     * Saves this object to a DataStream
     * 
     * @param out The datastream to write the object to
     */
    public void externalize(DataOutputStream out) throws IOException 
    {         
    	out.writeInt(formatVersion);
    	// writeUTF throws NullPointerException on a null string, so every field must be set before
    	// externalizing.
    	out.writeUTF(LicenseKey);
    	out.writeUTF(SystemVersion);
    	out.writeUTF(DatabaseIdentifier);
    	out.writeUTF(WebserviceURL);
    	out.writeUTF(CustomerName);
        out.writeUTF(LicenseKeyValid);
    	out.writeUTF(ProductName);
    	out.writeUTF(ProductVersion);
    	out.writeUTF(ProductType);
        out.writeUTF(CashValidTime);
    	out.writeUTF(AutoLogoutTime);
    	out.writeUTF(PhoneName);
    	out.writeUTF(PhoneNumber);
    	    	
    }

    
    /**
     * Reads in this object from a DataStream
     * 
     * @param in The datastream to read from
     */
    public void internalize(DataInputStream in) throws IOException 
    {
    	int version = in.readInt();
    	LicenseKey = in.readUTF();
    	SystemVersion = in.readUTF();
    	DatabaseIdentifier = in.readUTF();
    	WebserviceURL = in.readUTF();
    	CustomerName = in.readUTF();
    	LicenseKeyValid = in.readUTF();
    	ProductName = in.readUTF();
    	ProductVersion = in.readUTF();
    	ProductType = in.readUTF();
    	CashValidTime = in.readUTF();
    	AutoLogoutTime = in.readUTF();
    	// Any other version stops after AutoLogoutTime, so PhoneName and PhoneNumber keep their
    	// previous values.
    	if (version == 2)
    	{
    		PhoneName = in.readUTF();
        	PhoneNumber = in.readUTF();
    	}
    	
    }	
	
}
