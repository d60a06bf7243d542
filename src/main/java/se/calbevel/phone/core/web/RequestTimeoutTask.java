package se.calbevel.phone.core.web;

import java.util.TimerTask;

/**
 * Signals a time-out of the current web service request.
 */
class RequestTimeoutTask extends TimerTask 
{
    private final Client client;

    
	RequestTimeoutTask (Client client)
	{
		super();
		this.client = client;
	}
	
	public void run()
	{
		// Runs on the timer's thread, not on the thread that scheduled it.
		Client.onTimeout( client );
	}
}
