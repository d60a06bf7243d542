/*
 * Carries the result of a login: a status string meant to match one of the four constants, ids,
 * and session settings. Each setting field starts at the matching SessionSettings default, so any
 * value left unset keeps that default.
 */
package se.jalrizo.mobile.dm800.data;

import se.jalrizo.mobile.SessionSettings;
import se.jalrizo.mobile.TmMIDlet;

public class LoginResponse {
	public String status;
	public String personnelId;
	public String application;
	/**
	 * Evaluated on each construction, so until a value is set the required version equals the
	 * running application's own version.
	 */
	public String requiredAppVersion = TmMIDlet.get().getVersion();		// This is the version required by the server
    /**
     * Stays null unless a value is set.
     */
    public String requiredAppUrl = null;
    
    public int keyLockTimeout = SessionSettings.DEFAULT_KEYLOCK_TIMEOUT;
    public int requestTimeout = SessionSettings.DEFAULT_REQUEST_TIMEOUT;
    public int requestMaxRetryCount = SessionSettings.DEFAULT_REQUEST_MAX_RETRY_COUNT;
    public int timeToStoreFinishedVisits = SessionSettings.DEFAULT_TIME_TO_STORE_FINISHED_VISITS;
    public boolean callFinishedConfirmationEnabled = SessionSettings.DEFAULT_CALL_FINISH_CONFIRMATION_ENABLED;
    public boolean autoRestartEnabled = SessionSettings.DEFAULT_AUTO_RESTART_ENABLED;
    public int incomingCallTimeout = SessionSettings.DEFAULT_INCOMING_CALL_TIMEOUT;
    public int monitorReminderTimeout = SessionSettings.DEFAULT_MONITOR_REMINDER_TIMEOUT;
    public int keepAliveTimeout = SessionSettings.DEFAULT_KEEP_ALIVE_TIMEOUT;
    public boolean showKeyNoInVisitList = SessionSettings.DEFAULT_SHOW_KEY_NO_IN_VISIT_LIST;

	/**
	 * Possible values for status; compare them with equals, since status is a String.
	 */
	public static final String BadCredentials 		= "BadCredentials";
	public static final String Accepted 			= "Accepted";
	public static final String BadProtocolVersion 	= "BadProtocolVersion";
	public static final String BadPhoneNumber		= "BadPhoneNumber";
}
