/*
 * Holds one care visit, covering planned and performed services, timing, lock and
 * presence-verification data and the visited person, and persists it through the Floggy framework.
 * __serialize and __deserialize walk the fields in one fixed order, and a new field must be added
 * at the same position in both. getKey, equals and the timing helpers read the same startTime,
 * endTime and started state, while the id-less case gives each unstarted visit its own identity.
 * delete cascades removal to the persistables the visit owns, and loadFully refills a partly
 * loaded instance from its stored record.
 */
package se.jalrizo.mobile.dm800.data;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Date;
import java.util.Vector;

import net.sourceforge.floggy.persistence.Deletable;
import net.sourceforge.floggy.persistence.FloggyException;
import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.PersistableManager;
import net.sourceforge.floggy.persistence.impl.FloggyOutputStream;
import net.sourceforge.floggy.persistence.impl.SerializationHelper;
import net.sourceforge.floggy.persistence.impl.__Persistable;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.util.CalendarUtil;
import se.jalrizo.mobile.util.FloggyUtil;

public class Visit implements Persistable, Deletable, __Persistable {

	public static transient int STATUS_NO_ACTION = 0;
	public static transient int STATUS_STARTED = 1;
	public static transient int STATUS_SERVICED = 2;
	public static transient int STATUS_FINISHED = 3;

	public PersonInfo pInfo;
	public String name;
	public String description;
	public Date startTime;
	public Personnel personnel;
	public String operator;
	public int expectedDuration;
	public Vector plannedServices;// Vector of Service
	public NextVisitInfo nextPlannedVisit;

	public String id;

	/**
	 * Set independently of endTime: isStarted reads only this flag, while isFinished reads only
	 * endTime.
	 */
	public boolean started;// if true, visit is started
	
	/**
	 * If not null, this is the guid/key of the exception of this visit.
	 */
	public String exceptionGuid;
	
	public Date endTime;

	public Vector performedServices;// Vector of Service
	public Date unlockedDate;
	public Date lockedDate;
	public long timeSpentOnVisit;

	public boolean isUnlockedByCalbevelLock;
	public static String PRESENCE_VERIFICATION_METHOD_NONE = "None";
	public static String PRESENCE_VERIFICATION_METHOD_RFID = "RFID";
	public static String PRESENCE_VERIFICATION_METHOD_STT_LOCK = "STT-LOCK";
	public static String PRESENCE_VERIFICATION_METHOD_CALBEVEL_LOCK = "CALBEVEL-LOCK";
	public static String PRESENCE_VERIFICATION_METHOD_STT_BT_TAG = "STT-BT-TAG";
	/**
	 * Default for new visits; __deserialize overwrites it with the stored value.
	 */
	public String presenceVerificationMethod = PRESENCE_VERIFICATION_METHOD_NONE;
	
	public String personName;
	public String keyInfo; 
	public int __id = -1;

	/**
	 * With no id, a started visit is keyed by its start time, but an unstarted one is keyed by the
	 * current date-time, so its key changes between calls.
	 */
	public String getKey() {
		if (id == null) {
			if (started) {
				return CalendarUtil.getDateTimeString(startTime);
			} else {
				return CalendarUtil.getDateTimeString();
			}

		} else {
			return id;
		}
	}

	public int getSecondsSpentOnVisit() {
		if (endTime != null && startTime != null) {
			// Whole seconds between start and end, e.g. 10:00:00 to 10:45:30 gives 2730; either
			// time missing gives 0.
			return (int) ((endTime.getTime() - startTime.getTime()) / 1000);
		} else {
			return 0;
		}
	}

	/**
	 * If visit is finished, the span ends at endTime. If not, it ends at
	 * startTime+expectedDuration
	 * 
	 * @return the formatted time span, or an empty string if not started
	 */
	public String getTimeSpan() {
		if (startTime == null) {
			return "";
		}

		StringBuffer sb = new StringBuffer();
		sb.append(CalendarUtil.getFormattedTime(startTime));
		sb.append('-');

		// An unfinished visit shows its expected end: start 09:00 with expectedDuration 45 adds
		// 45*60 = 2700 seconds, giving 09:45.
		if (endTime == null) {
			sb.append(CalendarUtil.getFormattedTime(CalendarUtil.addSeconds(
					startTime, expectedDuration * 60)));
		} else {
			sb.append(CalendarUtil.getFormattedTime(endTime));
		}

		return sb.toString();
	}

	public Date getEndTime() {
		return endTime;
	}

	public String getOperator() {
		return operator;
	}

	public String getName() {
		return name;
	}

	public String getPersonName() {
		return personName;
	}
	
	public String getKeyInfo() {
		return keyInfo;
	}

	public Date getStartTime() {
		return startTime;
	}

	public boolean isStarted() {
		return started;
	}

	public boolean isFinished() {
		return endTime != null;
	}

	public boolean hasException(){
		return exceptionGuid != null;
	}
	
	public boolean equals(Object obj) {
		if (obj instanceof Visit) {
			// Such a visit's key is the current time, so two different visits could produce equal
			// keys; identity is used instead.
			if (this.id == null && !started) { // no key of its own yet, only the same visit
				return obj == this;
			}
			String key = ((Visit) obj).getKey();
			// A visit whose key is null never equals anything.
			if (key != null) {
				return key.equals(getKey());
			}
		}
		return false;
	}

	/**
	 * if expectedDuration>0, visit is considered planned
	 */
	public boolean isPlanned() {
		return expectedDuration > 0;
	}

	/**
	 * Removes the owned persistables (person info, personnel, both service vectors and next-visit
	 * info) so no orphan records stay behind in storage.
	 */
	public void delete() throws FloggyException {
		FloggyUtil.deletePersistable(pInfo);
		FloggyUtil.deletePersistable(personnel);
		FloggyUtil.deleteVectorWithPersistables(plannedServices);
		FloggyUtil.deleteVectorWithPersistables(performedServices);
		FloggyUtil.deletePersistable(nextPlannedVisit);
	}

	public boolean isFullyLoaded() {
		// A missing pInfo is taken to mean the object was only partly loaded and needs loadFully.
		return pInfo != null;
	}

	public int storageId() {
		return PersistableManager.getInstance().getId(this);
	}

	public void loadFully() throws FloggyException {
		int storageId = storageId();
		EventLog.add("Loading Visit fully, storageID=" + storageId);
		// Reloads every field of this instance from the record with its own storage id.
		PersistableManager.getInstance().load(this, storageId);
	}

	public void setPersonInfo(PersonInfo personInfo){
		pInfo = personInfo;
		// A null argument clears pInfo but keeps the earlier personName and keyInfo, which stay
		// readable without pInfo.
		if (personInfo != null){
			personName = personInfo.getName();
			keyInfo = personInfo.keyInfo;
		}
	}

	public int __getId() {
		return __id;
	}

	public void __setId(int id) {
		__id = id;
	}

	public String getRecordStoreName() {
		return "Visit1726767660";
	}

	// Field order must match __serialize
	public void __deserialize(byte[] buffer, boolean lazy) throws Exception {
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(buffer));
		pInfo = (PersonInfo) SerializationHelper.readPersistable(stream, new PersonInfo(), lazy);
		name = SerializationHelper.readString(stream);
		description = SerializationHelper.readString(stream);
		startTime = SerializationHelper.readDate(stream);
		personnel = (Personnel) SerializationHelper.readPersistable(stream, new Personnel(), lazy);
		operator = SerializationHelper.readString(stream);
		expectedDuration = stream.readInt();
		plannedServices = SerializationHelper.readVector(stream, lazy);
		nextPlannedVisit = (NextVisitInfo) SerializationHelper.readPersistable(stream, new NextVisitInfo(), lazy);
		id = SerializationHelper.readString(stream);
		started = stream.readBoolean();
		exceptionGuid = SerializationHelper.readString(stream);
		endTime = SerializationHelper.readDate(stream);
		performedServices = SerializationHelper.readVector(stream, lazy);
		unlockedDate = SerializationHelper.readDate(stream);
		lockedDate = SerializationHelper.readDate(stream);
		timeSpentOnVisit = stream.readLong();
		isUnlockedByCalbevelLock = stream.readBoolean();
		presenceVerificationMethod = SerializationHelper.readString(stream);
		personName = SerializationHelper.readString(stream);
		keyInfo = SerializationHelper.readString(stream);
		stream.close();
	}

	public byte[] __serialize() throws Exception {
		FloggyOutputStream stream = new FloggyOutputStream();
		// Each persistable reference is written with its class name so that reading can rebuild
		// the right type.
		SerializationHelper.writePersistable(stream, "se.jalrizo.mobile.dm800.data.PersonInfo", pInfo);
		SerializationHelper.writeString(stream, name);
		SerializationHelper.writeString(stream, description);
		SerializationHelper.writeDate(stream, startTime);
		SerializationHelper.writePersistable(stream, "se.jalrizo.mobile.dm800.data.Personnel", personnel);
		SerializationHelper.writeString(stream, operator);
		stream.writeInt(expectedDuration);
		SerializationHelper.writeVector(stream, plannedServices);
		SerializationHelper.writePersistable(stream, "se.jalrizo.mobile.dm800.data.NextVisitInfo", nextPlannedVisit);
		SerializationHelper.writeString(stream, id);
		stream.writeBoolean(started);
		SerializationHelper.writeString(stream, exceptionGuid);
		SerializationHelper.writeDate(stream, endTime);
		SerializationHelper.writeVector(stream, performedServices);
		SerializationHelper.writeDate(stream, unlockedDate);
		SerializationHelper.writeDate(stream, lockedDate);
		stream.writeLong(timeSpentOnVisit);
		stream.writeBoolean(isUnlockedByCalbevelLock);
		SerializationHelper.writeString(stream, presenceVerificationMethod);
		SerializationHelper.writeString(stream, personName);
		SerializationHelper.writeString(stream, keyInfo);
		stream.flush();
		return stream.toByteArray();
	}

	public void __delete() throws Exception {
		// The framework's delete hook runs the same cascade as delete().
		delete();
	}
}
