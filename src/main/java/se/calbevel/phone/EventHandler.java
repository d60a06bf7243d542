package se.calbevel.phone;

public interface EventHandler {
	
	/**
	 * Handle when an event is completed. This implies that the app
	 * can release any temporary locked UI and will wait for another command
	 * to core. 
	 * This also implies that a user can be logged in.
	 * 
	 * @param event the completed event
	 */
	public void onComplete(Event event);
	
	/**
	 * Handle error in an event. This implies that the app
	 * can release any temporary locked UI and will wait for another command
	 * to core. This also implies that a user can NOT be logged in unless it
	 * is an unknown error.
	 * 
	 * @param event the error event
	 */
	public void onError(Event event);
	
}
