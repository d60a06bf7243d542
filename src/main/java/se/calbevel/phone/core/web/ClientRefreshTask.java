package se.calbevel.phone.core.web;

import java.util.TimerTask;

final class ClientRefreshTask extends TimerTask
{
	private final Client client;
	ClientRefreshTask(Client client)
	{
		this.client=client;	
	}
	
	public final void run()
	{
		Client.onTimeout(this.client);
	}
}
