package se.calbevel.phone.core.web;

import java.util.TimerTask;

/**
 * Signals a time-out of the current web service request.
 */
class ClientClosure extends TimerTask 
{
    private final Client client;

    
	ClientClosure (Client client)
	{
		super();
		this.client = client;
	}
	
	public void run()
	{
		Client.access$000( client );
	}
}
