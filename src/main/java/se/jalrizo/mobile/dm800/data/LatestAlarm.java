/*
 * A Floggy-persistable record of an alarm: its time, type, reason, a vector of actions and the
 * handling Personnel. __serialize writes the fields into a byte array and __deserialize reads them
 * back in the same order. Any change to field order or type must therefore be made in both
 * methods, and older stored records would then be read with the new layout.
 */
package se.jalrizo.mobile.dm800.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Date;
import java.util.Vector;

import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.impl.FloggyOutputStream;
import net.sourceforge.floggy.persistence.impl.SerializationHelper;
import net.sourceforge.floggy.persistence.impl.__Persistable;

public class LatestAlarm implements Persistable, __Persistable {
    public Date    dateTime;
    public String  alarmType;
    public String  alarmReason;
    public Vector  actions;
    public Personnel personnel;
    /**
     * Starts at -1 and changes only through __setId.
     */
    public int     __id = -1;

    public int __getId() {
        return __id;
    }

    public void __setId(int id) {
        __id = id;
    }

    public String getRecordStoreName() {
        // Name of the record store this type is kept in; changing it points at a different store.
        return "LatestAlarm-695943381";
    }

    public void __deserialize(byte[] buffer, boolean lazy) throws Exception {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(buffer));
        dateTime = SerializationHelper.readDate(stream);
        alarmType = SerializationHelper.readString(stream);
        alarmReason = SerializationHelper.readString(stream);
        actions = SerializationHelper.readVector(stream, lazy);
        // A fresh Personnel is passed in so the nested record can be read into it.
        personnel = (Personnel) SerializationHelper.readPersistable(stream, new Personnel(), lazy);
        stream.close();
    }

    public byte[] __serialize() throws Exception {
        FloggyOutputStream stream = new FloggyOutputStream();
        SerializationHelper.writeDate(stream, dateTime);
        SerializationHelper.writeString(stream, alarmType);
        SerializationHelper.writeString(stream, alarmReason);
        SerializationHelper.writeVector(stream, actions);
        SerializationHelper.writePersistable(stream, "se.jalrizo.mobile.dm800.data.Personnel", personnel);
        stream.flush();
        return stream.toByteArray();
    }

    public void __delete() throws Exception {}
}
