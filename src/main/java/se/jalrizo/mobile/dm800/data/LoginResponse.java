package se.jalrizo.mobile.dm800.data;

import se.jalrizo.mobile.TmMIDlet;

public class LoginResponse {
	public String status;
	public String personnelId;
	public String application;
	public String requiredAppVersion = TmMIDlet.get().getVersion();		// This is the version required by the server
    public String requiredAppUrl = null;
    
    public int keyLockTimeout = 20;
    public int requestTimeout = 40;
    public int requestMaxRetryCount = 3;
    public int timeToStoreFinishedVisits = 90000;
    public boolean callFinishedConfirmationEnabled = false;
    public boolean autoRestartEnabled = true;
    public int incomingCallTimeout = 100;
    public int monitorReminderTimeout = 1800;
    public int keepAliveTimeout = 80;
    public boolean showKeyNoInVisitList = true;

	public static final String BadCredentials 		= "BadCredentials";
	public static final String Accepted 			= "Accepted";
	public static final String BadProtocolVersion 	= "BadProtocolVersion";
	public static final String BadPhoneNumber		= "BadPhoneNumber";
}
