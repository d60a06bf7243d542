/*
 * Timer callback that calls AlarmHandler.checkMonitoredAlarms directly on the timer thread,
 * without the worker queue.
 */
package se.jalrizo.mobile;

import java.util.TimerTask;

class MonitorCheckTimerTask extends TimerTask
{
	private final AlarmHandler alarmHandler;

	MonitorCheckTimerTask(
		AlarmHandler alarmHandler)
	{
		this.alarmHandler = alarmHandler;
	}

	public final void run()
	{
		alarmHandler.checkMonitoredAlarms();
	}
}
