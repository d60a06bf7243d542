package se.calbevel.phone;

/**
 * Send scheduler events.
 */
public interface SchedulerListener {
	/**
	 * Check for update on server.
	 */
	public final static int UPDATE_CHECK = 1;	
	/**
	 * Upload events to the server.
	 */
	public final static int UPLOAD_EVENTS = 2;
	/**
	 * Upload data to the server.
	 */
	public final static int UPLOAD_DATA = 3;
	
	/**
	 * Method for receiving scheduler events.
	 * 
	 * @param event scheduled event code
	 */	
	void onScheduledEvent(int event);
}
