/*
 * A ksoap2-serializable list of strings, used to send remote device identifiers to the SOAP
 * service; every element is reported as a string property named string under the ArrayOfString
 * mapping.
 */
package se.calbevel.phone.core.web;

import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class ArrayOfString extends Vector implements KvmSerializable 
{

	public ArrayOfString() 
	{
	}
	
	public void getPropertyInfo(int i, Hashtable properties, PropertyInfo propertyInfo) {	
    	propertyInfo.name ="string";
    	propertyInfo.type = PropertyInfo.STRING_CLASS;
    }

	public Object getProperty(int i) 
	{		
		return elementAt(i);
	}

	public int getPropertyCount() {		
		return size();
	}

	public void setProperty(int i, Object value) {}

	public void register(SoapSerializationEnvelope envelope) 
	{
		envelope.addMapping("CalbevelIntegrationLayer", "ArrayOfString", getClass());
	}

	/**
	 * Appends every element of v in order, keeping duplicates; an empty v adds nothing.
	 */
	public void addRemoteDevices(Vector v) 
	{
		for (int i = 0; i < v.size(); i++)  
		{
			this.addElement(v.elementAt(i));
		}
	}
}
