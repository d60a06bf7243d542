/*
 * Holds the per-session settings received at login, with defaults, and stores them through
 * Floggy's __Persistable interface using hand-written serialization. The instance initializer sets
 * every default, so new SessionSettings() gives usable values until a login response overwrites
 * them. __serialize and __deserialize must handle the same fields in the same order. teamList is
 * left out of both, and lastUser is written as a nested persistable.
 */
package se.jalrizo.mobile;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import net.sourceforge.floggy.persistence.FloggyException;
import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.impl.FloggyOutputStream;
import net.sourceforge.floggy.persistence.impl.SerializationHelper;
import net.sourceforge.floggy.persistence.impl.__Persistable;

import se.jalrizo.mobile.data.User;

public class SessionSettings implements Persistable, __Persistable {
	/**
	 * These defaults are non-final and are read only when an instance is built, so changing one
	 * affects new instances only.
	 */
	public static String DEFAULT_APPLICATION_MODE = "Alarm";
	public static int DEFAULT_KEYLOCK_TIMEOUT = 20; // seconds
	public static int DEFAULT_REQUEST_TIMEOUT = 40; // seconds
	public static int DEFAULT_REQUEST_MAX_RETRY_COUNT = 3;
	/**
	 * 25 * 60 * 60 = 90000 seconds, which is 25 hours.
	 */
	public static int DEFAULT_TIME_TO_STORE_FINISHED_VISITS = 25 * 60 * 60; // seconds
	public static boolean DEFAULT_CALL_FINISH_CONFIRMATION_ENABLED = false;
	public static int DEFAULT_INCOMING_CALL_TIMEOUT = 100; // seconds
	/**
	 * 30 * 60 = 1800 seconds, which is 30 minutes.
	 */
	public static int DEFAULT_MONITOR_REMINDER_TIMEOUT = 30 * 60; // seconds
	public static int DEFAULT_CALL_ASSIGNMENT_TIMEOUT = 60; // seconds
	public static int DEFAULT_KEEP_ALIVE_TIMEOUT = 80; // seconds
	public static boolean DEFAULT_AUTO_RESTART_ENABLED = true;
	public static boolean DEFAULT_SHOW_KEY_NO_IN_VISIT_LIST = true;
	
	public String applicationMode;
	public int requestTimeout;
	public int requestMaxRetryCount;
	public int timeToStoreFinishedVisits;
	public boolean callFinishConfirmationEnabled;
	public boolean autoRestartEnabled;
	// alarms-only
	public int incomingCallTimeout;
	public int monitorReminderTimeout;
	/**
	 * Not set from the login response, so it keeps its default or its stored value.
	 */
	public int callAssignmentTimeout;
	public int keepAliveTimeout;
	public boolean showKeyNoInVisitList;
	
	/**
	 * Never serialized, so settings loaded from storage have a null teamList, and getTeamList
	 * returns an empty Vector instead.
	 */
	public transient Vector teamList;
	public User lastUser;
	/**
	 * Starts at -1 until Floggy assigns a record id through __setId.
	 */
	public int __id = -1;
	
	// Inits all variables with defaults
	{
		applicationMode = DEFAULT_APPLICATION_MODE;
		requestTimeout = DEFAULT_REQUEST_TIMEOUT;
		requestMaxRetryCount = DEFAULT_REQUEST_MAX_RETRY_COUNT;
		timeToStoreFinishedVisits = DEFAULT_TIME_TO_STORE_FINISHED_VISITS;
		callFinishConfirmationEnabled = DEFAULT_CALL_FINISH_CONFIRMATION_ENABLED;
		autoRestartEnabled = DEFAULT_AUTO_RESTART_ENABLED;
		incomingCallTimeout = DEFAULT_INCOMING_CALL_TIMEOUT;
		monitorReminderTimeout = DEFAULT_MONITOR_REMINDER_TIMEOUT;
		callAssignmentTimeout = DEFAULT_CALL_ASSIGNMENT_TIMEOUT;
		keepAliveTimeout = DEFAULT_KEEP_ALIVE_TIMEOUT;
		showKeyNoInVisitList = DEFAULT_SHOW_KEY_NO_IN_VISIT_LIST;
	}

	/**
	 * Uses a case-sensitive substring match, so a mode naming both "Alarm" and "Action" makes both
	 * checks true.
	 */
	public boolean isAlarmMode() {
		return applicationMode.indexOf("Alarm") != -1;
	}

	public boolean isActionMode() {
		return applicationMode.indexOf("Action") != -1;
	}
	
	public void delete() throws FloggyException {}

	public int __getId() {
		return __id;
	}

	public void __setId(int id) {
		__id = id;
	}

	/**
	 * Changing this name points to a different record store, so previously stored settings would
	 * no longer be found.
	 */
	public String getRecordStoreName() {
		return "SessionSettings-1751902221";
	}

	/**
	 * Reads fields in exactly the order __serialize writes them. Adding or moving a field requires
	 * the same change in both places, and records already stored in the old layout would then read
	 * wrongly.
	 */
	public void __deserialize(byte[] buffer, boolean lazy) throws Exception {
		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(buffer));
		applicationMode = SerializationHelper.readString(stream);
		requestTimeout = stream.readInt();
		requestMaxRetryCount = stream.readInt();
		timeToStoreFinishedVisits = stream.readInt();
		callFinishConfirmationEnabled = stream.readBoolean();
		autoRestartEnabled = stream.readBoolean();
		incomingCallTimeout = stream.readInt();
		monitorReminderTimeout = stream.readInt();
		callAssignmentTimeout = stream.readInt();
		keepAliveTimeout = stream.readInt();
		showKeyNoInVisitList = stream.readBoolean();
		// Rebuilds lastUser into a new User instance, passing the lazy flag on.
		lastUser = (User) SerializationHelper.readPersistable(stream, new User(), lazy);
		stream.close();
	}

	public byte[] __serialize() throws Exception {
		FloggyOutputStream stream = new FloggyOutputStream();
		SerializationHelper.writeString(stream, applicationMode);
		stream.writeInt(requestTimeout);
		stream.writeInt(requestMaxRetryCount);
		stream.writeInt(timeToStoreFinishedVisits);
		stream.writeBoolean(callFinishConfirmationEnabled);
		stream.writeBoolean(autoRestartEnabled);
		stream.writeInt(incomingCallTimeout);
		stream.writeInt(monitorReminderTimeout);
		stream.writeInt(callAssignmentTimeout);
		stream.writeInt(keepAliveTimeout);
		stream.writeBoolean(showKeyNoInVisitList);
		// The class name written here must name the User class that __deserialize reads back.
		SerializationHelper.writePersistable(stream, "se.jalrizo.mobile.data.User", lastUser);
		stream.flush();
		return stream.toByteArray();
	}

	public void __delete() throws Exception {
		delete();
	}
}
