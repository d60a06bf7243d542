package se.calbevel.phone.core.web;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;

// --------------------------------------------------------------------------------------------
// Activation request sent to the license service.
// --------------------------------------------------------------------------------------------
public class PhoneActivationRequest implements KvmSerializable
{
	// --- MEMBER VARIABLES ---
	private String licenseKey;
	private String uniqueKeyOfRequestUnit;
    private String nameOfRequestUnit;
    private String phoneNumber;
    private String nameOfKeyOwner;
    
    // --- METHODS ---
    public PhoneActivationRequest(String licenseKey, String uniqueKeyPhone, String nameOfPhone, String phoneNumber)
    {
    	this.licenseKey = licenseKey;
        this.uniqueKeyOfRequestUnit = uniqueKeyPhone;
        this.nameOfRequestUnit = nameOfPhone;
        this.phoneNumber = phoneNumber;
        this.nameOfKeyOwner = nameOfPhone;
    }
    
    // Getters
 	public Object getProperty(int index ){
 		// Get license key.
 		if(index == 0){
 			return licenseKey;
 		}
 		// Get name of phone.
 		else if (index == 1){
 			return nameOfRequestUnit;
 		}
 		// Get phone number.
 		else if (index == 2){
 			return phoneNumber;
 		}
 		// Get unique key of phone.
 		else if (index == 3){
 			return uniqueKeyOfRequestUnit;
 		}
 		// Name of key owner.
 		else {
 			return nameOfKeyOwner;
 		}
 	}
 	
 	public int getPropertyCount() {
 		//Returns the count of properties in the soap object.
 		return 5;
 	}
 		
 	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
 		//Specifies and returns multiple data about a property... Such as the name, type and properties
 		//of the object in a property.
 		if (index == 0) {
 			info.name = "LicenseKey";
 			info.type = PropertyInfo.STRING_CLASS;
 		} else if (index == 1) {
 			info.name = "NameOfRequestUnit";
 			info.type = PropertyInfo.STRING_CLASS;
 		} else if (index == 2) {
 			info.name = "PhoneNumber";
 			info.type = PropertyInfo.STRING_CLASS;
 		} else if (index == 3) {
 			info.name = "UniqeKeyOfRequestUnit";
 			info.type = PropertyInfo.STRING_CLASS;
 		} else if (index == 4) {
 			info.name = "NameOfKeyOwner";
 			info.type = PropertyInfo.STRING_CLASS;
 		}
 	}
 	
 	// Setters
 	public void setProperty(int index, Object value) {
 		//Sets the properties of the object. Value here is just a simple object.
 		if (index == 0) {
 			licenseKey = value.toString();
 		} else if (index == 1) {
 			nameOfRequestUnit = value.toString();
 		} else if (index == 2) {
 			phoneNumber = value.toString();
 		} else if (index == 3) {
 			uniqueKeyOfRequestUnit = value.toString();
 		} else if (index == 4) {
 			nameOfKeyOwner = value.toString();
 		}
 	}

 	// Registers the type mapping with the envelope.
 	public void register(SoapSerializationEnvelope envelope)
 	{
    	envelope.addMapping("http://secure.vendor.example/", "PhoneActivationRequest", this.getClass());
    }

}
