package se.calbevel.phone.core.bt;

/**
 * Interface to transfer events from the LockSession.
 *
 */
public interface SecureProtocolListener
{
	public void handleCommandDone(int cmd);
	public void handleCommandFailed(int cmd, int errCode);
}
