/*
 * A list entry with a text and an id, stored through Floggy. __serialize writes itemText and then
 * itemId, and __deserialize reads them back in that order. __id holds the record number set
 * through __setId.
 */
package se.jalrizo.mobile.dm800.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.impl.FloggyOutputStream;
import net.sourceforge.floggy.persistence.impl.SerializationHelper;
import net.sourceforge.floggy.persistence.impl.__Persistable;

public class TesListItem implements Persistable, __Persistable {
	public String itemText;
	public String itemId;
	/**
	 * Starts at -1 and stays there until __setId is called.
	 */
	public int __id = -1;

	public int __getId() {
		return __id;
	}

	public void __setId(int id) {
		__id = id;
	}

	public String getRecordStoreName() {
		return "TesListItem-2053493964";
	}

	// Field order must match __serialize
	public void __deserialize(byte[] buffer, boolean lazy) throws Exception {
		// The lazy flag is ignored, and both strings are read every time.
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(buffer));
		itemText = SerializationHelper.readString(stream);
		itemId = SerializationHelper.readString(stream);
		stream.close();
	}

	/**
	 * A field added here must be read at the same position in __deserialize.
	 */
	public byte[] __serialize() throws Exception {
		FloggyOutputStream stream = new FloggyOutputStream();
		SerializationHelper.writeString(stream, itemText);
		SerializationHelper.writeString(stream, itemId);
		stream.flush();
		return stream.toByteArray();
	}

	public void __delete() throws Exception {
	}
}
