/*
 * A ksoap2-serializable list of File objects sent to and from the integration-layer SOAP service.
 * Each element is reported as an object property named File. Registering the list also registers
 * the File mapping, so one register call covers both types.
 */
package se.calbevel.phone.core.web;

import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public class ArrayOfFile extends Vector implements KvmSerializable 
{

	public ArrayOfFile() 
	{
	}
	
	
	public void getPropertyInfo(int i, Hashtable properties, PropertyInfo propertyInfo) {	
    	propertyInfo.name ="File";
    	propertyInfo.type = PropertyInfo.OBJECT_CLASS;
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
		envelope.addMapping("CalbevelIntegrationLayer", "ArrayOfFile", getClass());
		File f = new File();
		f.register(envelope);
	}


	/**
	 * Returns true when an element has the same filename, ignoring case, and a timeStamp that
	 * sorts before theFile's. An empty list or no name match gives false.
	 */
	public boolean isNeeded( File theFile ) {
		for ( int i = 0, n = size() ; i < n ; ++i ) {
			File f = (File)elementAt( i );
			if ( f.filename.equalsIgnoreCase( theFile.filename ) ) {
				if ( f.timeStamp.compareTo( theFile.timeStamp ) < 0 ) {
					return true;
				}
			}
		}
		
		return false;
	}
	
	public boolean equals(ArrayOfFile other) {
		boolean result = true;
		// Lists of different length are unequal; otherwise elements are compared pairwise by
		// File.equals, so order matters.
		if (this.elementCount == other.elementCount) {
		    for (int i=0; i<size(); i++) {
			    if (!((File)this.elementAt(i)).equals((File)other.elementAt(i))) return false;
		    }
		}
		else result = false;
		return result;
	}

}
