/*
 * Callback interface that hands each log item to an implementation as text.
 */
package se.calbevel.phone.core.util;

public interface FileLoggerListener
{
    /**
     * Receives one log item as a string.
     */
    public void handleLogItem(String s);
}
