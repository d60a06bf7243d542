/*
 * Holds a user's login name, password, personnel id and team id as a Floggy record, and is also
 * embedded inside RequiredVisitData. Two instances are equal when the name and password match. The
 * four strings are serialized in a fixed order that __deserialize reads back.
 */
package se.jalrizo.mobile.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.impl.FloggyOutputStream;
import net.sourceforge.floggy.persistence.impl.SerializationHelper;
import net.sourceforge.floggy.persistence.impl.__Persistable;

public class User implements Persistable, __Persistable {

    public String name;
    public String password;
    public String personnelId;
    public String teamId;
    public int __id = -1;
    
    /**
     * Only name and password are compared; personnelId and teamId are ignored. The other user's
     * name and password must be non-null, or equals throws NullPointerException.
     */
    public boolean equals(Object other) {

        return other instanceof User && ((User)other).name.equals(name) && ((User)other).password.equals(password);
    }

    public int __getId() {
        return __id;
    }

    public void __setId(int id) {
        __id = id;
    }

    public String getRecordStoreName() {
        return "User1575029353";
    }

    /**
     * The field order must mirror __serialize: name, password, personnelId, teamId.
     */
    public void __deserialize(byte[] buffer, boolean lazy) throws Exception {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(buffer));
        name = SerializationHelper.readString(stream);
        password = SerializationHelper.readString(stream);
        personnelId = SerializationHelper.readString(stream);
        teamId = SerializationHelper.readString(stream);
        stream.close();
    }

    public byte[] __serialize() throws Exception {
        FloggyOutputStream stream = new FloggyOutputStream();
        SerializationHelper.writeString(stream, name);
        SerializationHelper.writeString(stream, password);
        SerializationHelper.writeString(stream, personnelId);
        SerializationHelper.writeString(stream, teamId);
        stream.flush();
        return stream.toByteArray();
    }

    /**
     * No nested records to delete.
     */
    public void __delete() throws Exception {}
}
