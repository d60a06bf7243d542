/*
 * Holds the server address setting and a phone number as a Floggy record. Two server addresses are
 * stored as one comma-joined string, serverAddress. getServerAddress and getServer2Address split
 * it on demand and cache each part in a transient field. setServerAddresses sets both caches
 * directly and rebuilds the joined string, so only serverAddress and phoneNumber reach storage.
 */
package se.jalrizo.mobile.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.impl.FloggyOutputStream;
import net.sourceforge.floggy.persistence.impl.SerializationHelper;
import net.sourceforge.floggy.persistence.impl.__Persistable;

import se.jalrizo.mobile.util.StringUtil;

public class StoredSettings implements Persistable, __Persistable {
		
	/**
	 * Comma-separated form of both addresses, for example "a,b". The empty default keeps the
	 * length() checks in the getters from hitting null on a new instance.
	 */
	String serverAddress = "";
	String phoneNumber = "";
	
	/**
	 * Null means not yet derived. The getters fill these from serverAddress, and they are never
	 * serialized.
	 */
	transient String server1Address = null;
	transient String server2Address = null;

	public int __id = -1;
	
    public StoredSettings() {
    	super();
    }
    
    /**
     * All four fields are copied, but __id is not, so the copy starts at -1 and counts as a new
     * record.
     */
    public static StoredSettings getCopy(StoredSettings stored) {
        StoredSettings settings = new StoredSettings();
        settings.serverAddress = stored.serverAddress;
        settings.phoneNumber = stored.phoneNumber;
        settings.server1Address = stored.server1Address;
        settings.server2Address = stored.server2Address;
        
        return settings;
    }
    
    /**
     * Derived once and then cached. For "a,b", split gives ["a","b"] and this returns "a"; an
     * empty serverAddress gives "".
     */
    public String getServerAddress() {
    	if (server1Address == null) {
    		if (serverAddress.length() > 0) {
    			String[] addressArray = StringUtil.split(serverAddress, ',');
    			if (addressArray.length > 0) {
    				server1Address = addressArray[0];
    			} else {
    				server1Address = "";
    			}
    		} else {
    			server1Address = "";
    		}
    	}
    	
    	return server1Address;
    }
    
    /**
     * Same as getServerAddress but takes index 1. For "a" the array has one element, so this
     * returns "".
     */
    public String getServer2Address() {
    	if (server2Address == null) {
    		if (serverAddress.length() > 0) {
    			String[] addressArray = StringUtil.split(serverAddress, ',');
    			if (addressArray.length > 1) {
    				server2Address = addressArray[1];
    			} else {
    				server2Address = "";
    			}
    		} else {
    			server2Address = "";
    		}
    	}
    	
    	return server2Address;
    }

    /**
     * For ("a","b") this stores "a,b". Because the caches are set here, the getters return these
     * values without splitting.
     */
    public void setServerAddresses(String server1, String server2) {
    	server1Address = server1;
    	server2Address = server2;
    	
    	Vector addresses = new Vector();
    	addresses.addElement(server1);
    	addresses.addElement(server2);
    	serverAddress = StringUtil.join(addresses, ",");
    }
    
    public String getPhoneNumber() {
    	return phoneNumber;
    }
    public void setPhoneNumber(String phoneN) {
    	phoneNumber = phoneN;
    }

    public int __getId() {
        return __id;
    }

    public void __setId(int id) {
        __id = id;
    }

    public String getRecordStoreName() {
        return "StoredSettings1446240772";
    }

    /**
     * Only the joined string and the phone number are read. The caches keep their current values,
     * which are null on a freshly constructed instance, so the getters then derive them from the
     * loaded string.
     */
    public void __deserialize(byte[] buffer, boolean lazy) throws Exception {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(buffer));
        serverAddress = SerializationHelper.readString(stream);
        phoneNumber = SerializationHelper.readString(stream);
        stream.close();
    }

    public byte[] __serialize() throws Exception {
        FloggyOutputStream stream = new FloggyOutputStream();
        SerializationHelper.writeString(stream, serverAddress);
        SerializationHelper.writeString(stream, phoneNumber);
        stream.flush();
        return stream.toByteArray();
    }

    /**
     * Nothing to cascade: the record holds no nested persistables.
     */
    public void __delete() throws Exception {}
}
