// Stands in for Floggy 1.3's impl.SerializationHelper: how the woven __serialize/__deserialize write a
// String, Date, Vector or nested Persistable. Each value starts with a boolean "is null". A String is
// then writeUTF, a Date writeLong(getTime()). A nested Persistable is saved in its own record store and
// referenced as writeUTF(class name) + writeInt(record id). A Vector is writeInt(size), then per
// element writeUTF(class name, "" for null) and the value: String UTF, Integer int, Long long,
// Boolean boolean, Date long, a Persistable its record id. Read lazily, nested Persistables are null.
package net.sourceforge.floggy.persistence.impl;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import net.sourceforge.floggy.persistence.FloggyException;
import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.PersistableManager;

public class SerializationHelper {

    public static String readString(DataInput in) throws IOException {
        return in.readBoolean() ? null : in.readUTF();
    }

    public static void writeString(DataOutput out, String value) throws IOException {
        out.writeBoolean(value == null);
        if (value != null) {
            out.writeUTF(value);
        }
    }

    public static Date readDate(DataInput in) throws IOException {
        return in.readBoolean() ? null : new Date(in.readLong());
    }

    public static void writeDate(DataOutput out, Date value) throws IOException {
        out.writeBoolean(value == null);
        if (value != null) {
            out.writeLong(value.getTime());
        }
    }

    /** Reads a nested Persistable into the given empty object, or into one of the stored class. */
    public static Persistable readPersistable(DataInput in, Persistable empty, boolean lazy) throws Exception {
        if (in.readBoolean()) {
            return null;
        }
        String className = in.readUTF();
        return load(className, in.readInt(), empty.getClass().getName().equals(className) ? empty : null, lazy);
    }

    /** Saves a nested Persistable (new or updated) and writes a reference to it. */
    public static void writePersistable(DataOutput out, String className, Persistable value) throws Exception {
        out.writeBoolean(value == null);
        if (value != null) {
            out.writeUTF(className);
            out.writeInt(PersistableManager.getInstance().save(value));
        }
    }

    public static Vector readVector(DataInput in, boolean lazy) throws Exception {
        if (in.readBoolean()) {
            return null;
        }
        int size = in.readInt();
        Vector v = new Vector(size);
        for (int i = 0; i < size; i++) {
            String type = in.readUTF();
            if (type.length() == 0) {
                v.addElement(null);
            } else if (type.equals("java.lang.String")) {
                v.addElement(in.readUTF());
            } else if (type.equals("java.lang.Integer")) {
                v.addElement(new Integer(in.readInt()));
            } else if (type.equals("java.lang.Long")) {
                v.addElement(new Long(in.readLong()));
            } else if (type.equals("java.lang.Boolean")) {
                v.addElement(new Boolean(in.readBoolean()));
            } else if (type.equals("java.util.Date")) {
                v.addElement(new Date(in.readLong()));
            } else {
                v.addElement(load(type, in.readInt(), null, lazy));
            }
        }
        return v;
    }

    public static void writeVector(DataOutput out, Vector v) throws Exception {
        out.writeBoolean(v == null);
        if (v == null) {
            return;
        }
        out.writeInt(v.size());
        for (int i = 0; i < v.size(); i++) {
            Object o = v.elementAt(i);
            out.writeUTF(o == null ? "" : o.getClass().getName());
            if (o == null) {
                continue;
            } else if (o instanceof String) {
                out.writeUTF((String) o);
            } else if (o instanceof Integer) {
                out.writeInt(((Integer) o).intValue());
            } else if (o instanceof Long) {
                out.writeLong(((Long) o).longValue());
            } else if (o instanceof Boolean) {
                out.writeBoolean(((Boolean) o).booleanValue());
            } else if (o instanceof Date) {
                out.writeLong(((Date) o).getTime());
            } else if (o instanceof Persistable) {
                out.writeInt(PersistableManager.getInstance().save((Persistable) o));
            } else {
                throw new FloggyException("Cannot store a " + o.getClass().getName() + " in a Vector");
            }
        }
    }

    private static Persistable load(String className, int id, Persistable into, boolean lazy) throws Exception {
        if (lazy) {
            return null;
        }
        if (into == null) {
            into = (Persistable) Class.forName(className).newInstance();
        }
        PersistableManager.getInstance().load(into, id);
        return into;
    }
}
