/*
 * A plain holder of an alarm's code, number and status text.
 */
package se.jalrizo.mobile.dm800.data;

public class AlarmStatusMessage {
	public String alarmCode;
	public String alarmNo;
	public String status;
}
