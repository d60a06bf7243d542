package se.calbevel.phone;

import java.util.Vector;

/**
 * The API interface declares the API for the system core.
 */
public interface API {
	/**
	 * Our system core version.
	 */
	public final static String CORE_VERSION = "0.17";
	
	/**
	 * Completion codes.
	 */
	public final static int UNLOCK_COMPLETE = 1;
	public final static int LOCK_COMPLETE = 2;
	public final static int PHONE_UPDATE_COMPLETE = 3;	
	public final static int PHONE_REGISTER_COMPLETE = 10;
	public final static int USER_LOGGED_IN = 11;
	public final static int LOCK_FOUND = 12;
	public final static int SEARCH_COMPLETE = 13;
	
	/**
	 * Error codes.
	 */
	public final static int LOCK_CONNECT_FAILED = -1;
	public final static int UNKNOWN_ERROR = -2;
	public final static int SERVER_DOWN = -4;
	public final static int PHONE_NOT_FOUND = -5;
	public final static int LOCK_TIME_OUT = -6;
	public final static int LOCK_ACCESS_DENIED = -7;
	public final static int LOCK_COMM_ERROR = -8;
	public final static int PHONE_BLOCKED = -9;
	public final static int USER_COULD_NOT_LOGIN = -11;
	public final static int USER_NOT_LOGGED_IN = -12;
	public final static int APP_NOT_REGISTERED = -15;
	public final static int INVALID_LICENSE_KEY = -16;
	public final static int LIC_KEY_ALREADY_USED = -17;
	public final static int PHONE_MEM_CORRUPT = -18;
	public final static int LICENCES_EXCEEDED = -19;
        public final static int NO_LOCK_FOR_CARETAKER = -20;

	/**
	 * Set the event handler for core events.
	 * 
	 * @param handler the event handler
	 */
	public void setEventHandler(EventHandler handler);
	
	/**
	 * Register the app to be able to run.
	 * 
	 * @param licenseKey 16 digit license key
	 * @param id user id
	 * @param password user password
	 */
	public void register(String licenseKey, String id, String password);
	
	/**
	 * Has the app been registred.
	 */
	public boolean isRegistered();
	
	/**
	 * Login a user to the system. When done this will initiate the core
	 * to do scheduled tasks. 
	 * 
	 * @param id user id
	 * @param password user password
	 */
	public void login(String id, String password);	
	
	/**
	 * Get list of caretakers for this user.
	 */
	public Vector getCareTakers();
	
	/**
	 * Unlock the device, the id should be an alias or a physical BT device 
	 * address encoded as a hex string.
	 * 
	 * @param id the caretaker alias or lock BT address
	 */
	public void unlock(String id);
	
	/**
	 * Lock the device, the id should be an alias or a physical BT device 
	 * address encoded as a hex string.
	 * 
	 * @param id the caretaker alias or lock BT address
	 */
	public void lock(String id);
	
	/**
	 * State that the app has for example locked the GUI so that events do not
	 * have to be generated with no reason.
	 */
	public void appHasLockedUI(boolean locked);
	
	/**
	 * Start a device data update.
	 */
	public void updateKeyData();
	
	/**
	 * Cancel a web request that is running.
	 */
	public void cancelWebRequest();
	
	/**
	 * Search for lock items.
	 */
	public void searchForLocks();
	
}
