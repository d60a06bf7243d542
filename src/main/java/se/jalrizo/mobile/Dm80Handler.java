/*
 * Routes DM800 traffic through two clients, a primary and a secondary, which share one connection
 * mode. All sends go to the primary except sendFirstOnSecondary. A listener object per client
 * turns client events into title-bar warnings, log lines tagged with the source, re-login requests
 * and alarm data for AlarmHandler. The shared isProperlyDisconnected flag decides whether a
 * dropped connection counts as lost and triggers a new login.
 */
package se.jalrizo.mobile;

import se.jalrizo.mobile.dm800.Dm800Client;
import se.jalrizo.mobile.dm800.LoginRequest;
import se.jalrizo.mobile.dm800.LogoutPost;
import se.jalrizo.mobile.dm800.OutgoingMessage;
import se.jalrizo.mobile.dm800.data.AlarmInfo;
import se.jalrizo.mobile.ui.TitleBar;

public class Dm80Handler
{
	public static Dm80Handler get()
	{
		return TmMIDlet.get().getDm80Handler();
	}

	private Dm800Client primaryClient;
	private Dm800Client secondaryClient;
	/**
	 * Set by disconnect and cleared when either client starts connecting. Both listeners share it,
	 * so a connect attempt on one client clears it for the other as well.
	 */
	private boolean isProperlyDisconnected = false;

	public Dm80Handler()
	{
		primaryClient = new Dm800Client(new Dm80ClientListener());
		secondaryClient = new Dm800Client(new Dm80ClientListener());
	}

	public void setPrimaryAddress(String address)
	{
		primaryClient.setAddress(address);
	}

	public void setSecondaryAddress(String address)
	{
		secondaryClient.setAddress(address);
	}

	public String getPrimaryAddress()
	{
		return primaryClient.getAddress();
	}

	public String getSecondaryAddress()
	{
		return secondaryClient.getAddress();
	}

	public void setConnectionMode(int connectionMode)
	{
		primaryClient.setConnectionMode(connectionMode);
		secondaryClient.setConnectionMode(connectionMode);
	}

	public void disconnect()
	{
		isProperlyDisconnected = true;

		primaryClient.disconnect();
		secondaryClient.disconnect();
	}

	/**
	 * True as soon as either client is connected.
	 */
	public boolean isConnected()
	{
		return (primaryClient.isConnected() || secondaryClient.isConnected());
	}

	public void send(OutgoingMessage msg)
	{
		primaryClient.send(msg);
	}

	public void sendFirst(OutgoingMessage msg)
	{
		primaryClient.sendFirst(msg);
	}

	public void sendFirstOnSecondary(OutgoingMessage msg)
	{
		secondaryClient.sendFirst(msg);
	}

	private class Dm80ClientListener implements Dm800Client.IDm800ClientListener
	{
		/**
		 * Holds the client passed to setClient. Every callback compares it with primaryClient to
		 * pick the warning slot, the log tag and the re-login path.
		 */
		private Dm800Client client;

		public Dm80ClientListener()
		{
		}

		public void setClient(Dm800Client client)
		{
			this.client = client;
		}

		public void dm800ClientConnected()
		{
			dm800ClientDebug("Connected.");

			if (client == primaryClient)
			{
				TitleBar.enableWarningMode1(false);
			}
			else
			{
				TitleBar.enableWarningMode2(false);
			}

			// A queued LoginRequest at the head means a login is already pending, so
			// loginUserAgain is called only when the head is something else.
			OutgoingMessage msgInQueue = client.getFirstMsgInQueue();

			if (!(msgInQueue instanceof LoginRequest))
			{
				SessionHandler.get().loginUserAgain();
			}
		}

		public void dm800ClientConnecting()
		{
			isProperlyDisconnected = false;
		}

		public void dm800ClientDisconnected()
		{
			// A drop counts as lost only while the user is logged in and no disconnect was asked
			// for. Otherwise the periodic queue check is cancelled.
			if (!SessionHandler.get().isLoggedIn() || isProperlyDisconnected)
			{
				TaskHandler.get().cancelTmQueueCheck();
			}
			else
			{
				dm800ClientDebug("Lost connection.");

				// Reconnection is attempted only in keep-alive mode. The primary re-logs with
				// loginUserAgain and the secondary with loginUserToSecondaryDm80.
				if (client.getConnectionMode() == Dm800Client.CONNECTION_MODE_KEEP_ALIVE)
				{
					if (client == primaryClient)
					{
						SessionHandler.get().loginUserAgain();
					}
					else
					{
						SessionHandler.get().loginUserToSecondaryDm80();
					}
				}
			}
		}

		private String getSource(Dm800Client client)
		{
			// Any client other than the primary, null included, is labelled DM80-2.
			return client == primaryClient ? "DM80-1" : "DM80-2";
		}

		public void dm800ClientDebug(String msg)
		{
			EventLog.add(new StringBuffer(getSource(client)).append(": ").append(msg).toString());
		}

		public void dm800ClientError(String msg, Throwable e)
		{
			// The exception message is appended right after msg with no separator, and nothing is
			// appended when e is null.
			EventLog.addError(new StringBuffer(
				getSource(client)).append(": ").append(msg).append((e != null ? e.getMessage() : "")).toString(),
				e);
		}

		public void dm800ClientReceivedData(Object data)
		{
			// Records the delivering client in the alarm's sender field before the data reaches
			// AlarmHandler.
			if (data instanceof AlarmInfo)
			{
				((AlarmInfo)data).sender = client;
			}

			AlarmHandler.get().handleReceivedData(data);
		}

		public void dm800ConnectionAttemptFailed(int connectionAttempt)
		{
			dm800ClientDebug("Failed to connect.");

			// Attempts 1 and 2 are only logged, and the warning shows from attempt 3 on. If the
			// user is not logged in, or a LogoutPost is waiting, both clients are then dropped
			// through disconnect, which also sets isProperlyDisconnected.
			if (connectionAttempt >= 3)
			{
				if (client == primaryClient)
				{
					TitleBar.enableWarningMode1(true);
				}
				else if (client == secondaryClient)
				{
					TitleBar.enableWarningMode2(true);
				}

				if (!SessionHandler.get().isLoggedIn() || (client.getFirstMsgInQueue() instanceof LogoutPost))
				{
					Dm80Handler.get().disconnect();
				}
			}
		}
	}
}
