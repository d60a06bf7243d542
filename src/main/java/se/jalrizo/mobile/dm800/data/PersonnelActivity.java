/*
 * Holds one planned activity of a personnel member and stores it through the Floggy persistence
 * framework. __serialize writes the name, description, start time, referenced Personnel and
 * expected duration in that order. __deserialize reads them back in the same order, so a field
 * added to one must go at the same position in the other. __id holds the framework's record id and
 * stays -1 until the object is stored.
 */
package se.jalrizo.mobile.dm800.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Date;

import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.PersistableManager;
import net.sourceforge.floggy.persistence.impl.FloggyOutputStream;
import net.sourceforge.floggy.persistence.impl.SerializationHelper;
import net.sourceforge.floggy.persistence.impl.__Persistable;

public class PersonnelActivity implements Persistable, __Persistable {
	public String name;
	public String description;
	public Date startTime;
	public Personnel personnel;
	public int expectedDuration;
	public int __id = -1;
	
	public String getKey(){
		return toString();
	}

	public int storageId() {
		return PersistableManager.getInstance().getId(this);
	}

	public long getExpectedEndTime(){
		// expectedDuration is in minutes and startTime must be set; the 1000L literal makes the
		// product a long, so 30 minutes adds 30*1000*60 = 1,800,000 ms to the start.
		return startTime.getTime() + expectedDuration*1000L*60; 
	}

	public int __getId() {
		return __id;
	}

	public void __setId(int id) {
		__id = id;
	}

	public String getRecordStoreName() {
		return "PersonnelActivity-914107216";
	}

	// Field order must match __serialize
	public void __deserialize(byte[] buffer, boolean lazy) throws Exception {
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(buffer));
		name = SerializationHelper.readString(stream);
		description = SerializationHelper.readString(stream);
		startTime = SerializationHelper.readDate(stream);
		personnel = (Personnel) SerializationHelper.readPersistable(stream, new Personnel(), lazy);
		expectedDuration = stream.readInt();
		stream.close();
	}

	public byte[] __serialize() throws Exception {
		FloggyOutputStream stream = new FloggyOutputStream();
		SerializationHelper.writeString(stream, name);
		SerializationHelper.writeString(stream, description);
		SerializationHelper.writeDate(stream, startTime);
		SerializationHelper.writePersistable(stream, "se.jalrizo.mobile.dm800.data.Personnel", personnel);
		stream.writeInt(expectedDuration);
		stream.flush();
		return stream.toByteArray();
	}

	public void __delete() throws Exception {
	}
}
