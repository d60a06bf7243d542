/*
 * Callbacks a client implements to hear that a connection completed or failed.
 */
package se.calbevel.phone.core.bt;

public interface ClientListener {
	public abstract void btHandleConnectionDone(int mode);
	public abstract void btHandleError(int errorCode);
}
