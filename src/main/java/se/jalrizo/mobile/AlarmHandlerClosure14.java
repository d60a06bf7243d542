package se.jalrizo.mobile;

import java.util.TimerTask;

class AlarmHandlerClosure14 extends TimerTask
{
	private final AlarmHandler alarmHandler;

	AlarmHandlerClosure14(
		AlarmHandler alarmHandler)
	{
		this.alarmHandler = alarmHandler;
	}

	public final void run()
	{
		alarmHandler.checkMonitoredAlarms();
	}
}
