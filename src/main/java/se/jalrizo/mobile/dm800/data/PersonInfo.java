/*
 * A Floggy-persistable person record holding identity, address, access and contact details plus a
 * lock flag. getKey picks the identifier used for equality and collections, so two PersonInfo
 * objects are equal when their keys match, even if other fields differ. __serialize writes
 * fourteen strings and then the boolean, and __deserialize must read them back in exactly that
 * order.
 */
package se.jalrizo.mobile.dm800.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.impl.FloggyOutputStream;
import net.sourceforge.floggy.persistence.impl.SerializationHelper;
import net.sourceforge.floggy.persistence.impl.__Persistable;

public class PersonInfo implements Persistable, __Persistable {	
    	
    public String alarmCode;
    public String id;
    public String ssn;
    public String firstName;
    public String lastName;
    public String address;
    public String zipCode;
    public String city;
    public String doorCode;
    public String keyInfo;
    public String phoneNo;
    public String importantNotes;
    public String routeDescription;
    public String rfid;
    public boolean hasCalbevelLock;
    /**
     * -1 until __setId assigns a value.
     */
    public int __id = -1;
    
    public PersonInfo() {
        hasCalbevelLock = true; // true by default
    }
    
    // Copies the given person's fields; alarmCode is not copied
    public PersonInfo(PersonInfo p) {
        // The default is set here too, but the last line replaces it with p's value. p must not be
        // null.
        hasCalbevelLock = true; // true by default
        
    	id = p.id;
    	ssn = p.ssn;
    	firstName = p.firstName;
    	lastName = p.lastName;
    	address = p.address;
    	zipCode = p.zipCode;
    	city = p.city;
    	doorCode = p.doorCode;
    	keyInfo = p.keyInfo;
    	phoneNo = p.phoneNo;
    	importantNotes = p.importantNotes;
    	routeDescription = p.routeDescription;
    	rfid = p.rfid;
    	hasCalbevelLock = p.hasCalbevelLock;
    }

    /**
     * Gives "Ann Lee" for first name "Ann" and last name "Lee". If either part is null the result
     * is "", not a partial name.
     */
    public String getName() {
		if (firstName != null && lastName != null) {
			return new StringBuffer(firstName).append(' ').append(lastName).toString();
		}

		return "";
    }

    // Get a key for this object, to be used in collections etc
    public String getKey() {
		// A non-empty ssn wins, then a non-empty alarmCode, then the name; for example, ssn "" and
		// alarmCode "A1" gives "A1". The result is never null, because getName falls back to "".
		if (ssn != null && ssn.length() > 0) {
			return ssn;
		}
		if (alarmCode != null && alarmCode.length() > 0) {
			return alarmCode;
		}
		return getName();
    }

    public String getId() {
		return id;
	}

    /**
     * Compares getKey results, so two persons that both lack an ssn, an alarmCode and a full name
     * key to "" and count as equal.
     */
    public boolean equals(Object o) {
    	if (o instanceof PersonInfo) {
    		PersonInfo p = (PersonInfo)o;
    		return p.getKey().equals(getKey());
    	}

    	return false;
    }

    public int __getId() {
        return __id;
    }

    public void __setId(int id) {
        __id = id;
    }

    public String getRecordStoreName() {
        // Record store name for this type; changing it leaves earlier saved persons in the old
        // store.
        return "PersonInfo781291874";
    }

    public void __deserialize(byte[] buffer, boolean lazy) throws Exception {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(buffer));
        alarmCode = SerializationHelper.readString(stream);
        id = SerializationHelper.readString(stream);
        ssn = SerializationHelper.readString(stream);
        firstName = SerializationHelper.readString(stream);
        lastName = SerializationHelper.readString(stream);
        address = SerializationHelper.readString(stream);
        zipCode = SerializationHelper.readString(stream);
        city = SerializationHelper.readString(stream);
        doorCode = SerializationHelper.readString(stream);
        keyInfo = SerializationHelper.readString(stream);
        phoneNo = SerializationHelper.readString(stream);
        importantNotes = SerializationHelper.readString(stream);
        routeDescription = SerializationHelper.readString(stream);
        rfid = SerializationHelper.readString(stream);
        // The boolean is written and read last, with plain stream calls rather than the string
        // helper.
        hasCalbevelLock = stream.readBoolean();
        stream.close();
    }

    public byte[] __serialize() throws Exception {
        FloggyOutputStream stream = new FloggyOutputStream();
        SerializationHelper.writeString(stream, alarmCode);
        SerializationHelper.writeString(stream, id);
        SerializationHelper.writeString(stream, ssn);
        SerializationHelper.writeString(stream, firstName);
        SerializationHelper.writeString(stream, lastName);
        SerializationHelper.writeString(stream, address);
        SerializationHelper.writeString(stream, zipCode);
        SerializationHelper.writeString(stream, city);
        SerializationHelper.writeString(stream, doorCode);
        SerializationHelper.writeString(stream, keyInfo);
        SerializationHelper.writeString(stream, phoneNo);
        SerializationHelper.writeString(stream, importantNotes);
        SerializationHelper.writeString(stream, routeDescription);
        SerializationHelper.writeString(stream, rfid);
        stream.writeBoolean(hasCalbevelLock);
        stream.flush();
        return stream.toByteArray();
    }

    public void __delete() throws Exception {}
}
