/*
 * A Floggy-persistable staff member with first name, last name and phone number, serialized and
 * read back in that order. getFullName joins the names and copes with either one being missing.
 */
package se.jalrizo.mobile.dm800.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.impl.FloggyOutputStream;
import net.sourceforge.floggy.persistence.impl.SerializationHelper;
import net.sourceforge.floggy.persistence.impl.__Persistable;

public class Personnel implements Persistable, __Persistable {
    public String firstName;
    public String lastName;
    public String phoneNumber;
    /**
     * -1 until __setId assigns a value.
     */
    public int __id = -1;

    /**
     * Adds the space only when both names exist: "Ann","Lee" gives "Ann Lee", "Ann",null gives
     * "Ann", null,"Lee" gives "Lee", and both null give "".
     */
    public String getFullName()
    {
    	StringBuffer sb = new StringBuffer();
    	if (firstName != null)
    	{
    		sb.append(firstName);
    		if (lastName != null)
    		{
    			sb.append(' ');
    		}
    	}
    	if (lastName != null)
    	{
    		sb.append(lastName);
    	}
    	return sb.toString();
    }

    public int __getId() {
        return __id;
    }

    public void __setId(int id) {
        __id = id;
    }

    public String getRecordStoreName() {
        // Record store name for this type. LatestAlarm stores a Personnel nested in its own
        // record, and this name is separate from that.
        return "Personnel995069569";
    }

    public void __deserialize(byte[] buffer, boolean lazy) throws Exception {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(buffer));
        firstName = SerializationHelper.readString(stream);
        lastName = SerializationHelper.readString(stream);
        phoneNumber = SerializationHelper.readString(stream);
        stream.close();
    }

    public byte[] __serialize() throws Exception {
        FloggyOutputStream stream = new FloggyOutputStream();
        SerializationHelper.writeString(stream, firstName);
        SerializationHelper.writeString(stream, lastName);
        SerializationHelper.writeString(stream, phoneNumber);
        stream.flush();
        return stream.toByteArray();
    }

    public void __delete() throws Exception {}
}
