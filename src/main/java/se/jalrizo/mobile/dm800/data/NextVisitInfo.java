/*
 * Floggy-persistable details of the next visit: a name, a start time and a personnel name as plain
 * text. Serialization writes string, date, string, and deserialization reads them in that same
 * order, so the two methods must always change together.
 */
package se.jalrizo.mobile.dm800.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Date;

import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.impl.FloggyOutputStream;
import net.sourceforge.floggy.persistence.impl.SerializationHelper;
import net.sourceforge.floggy.persistence.impl.__Persistable;

public class NextVisitInfo implements Persistable, __Persistable {
    public String name;
    public Date   startTime;
    public String personnel;
    /**
     * -1 until __setId gives it a value.
     */
    public int    __id = -1;

    public int __getId() {
        return __id;
    }

    public void __setId(int id) {
        __id = id;
    }

    public String getRecordStoreName() {
        // Store name used for this type; editing it separates new data from records already saved
        // under the old name.
        return "NextVisitInfo-161258809";
    }

    public void __deserialize(byte[] buffer, boolean lazy) throws Exception {
        DataInputStream stream = new DataInputStream(new ByteArrayInputStream(buffer));
        name = SerializationHelper.readString(stream);
        startTime = SerializationHelper.readDate(stream);
        personnel = SerializationHelper.readString(stream);
        stream.close();
    }

    public byte[] __serialize() throws Exception {
        FloggyOutputStream stream = new FloggyOutputStream();
        SerializationHelper.writeString(stream, name);
        SerializationHelper.writeDate(stream, startTime);
        SerializationHelper.writeString(stream, personnel);
        stream.flush();
        return stream.toByteArray();
    }

    public void __delete() throws Exception {}
}
