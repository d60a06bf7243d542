/*
 * Receives a web Client's progress messages and each command's result code.
 */
package se.calbevel.phone.core.web;

public interface ClientListener
{
    void webHandleCommandDone(int currentCommand, int retVal);
	void webUpdateAlert(String message);
	void webStartUpdate();
	
}
