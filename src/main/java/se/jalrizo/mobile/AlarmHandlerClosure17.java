package se.jalrizo.mobile;

import java.util.TimerTask;

import org.kalmeo.util.worker.Worker;

class AlarmHandlerClosure17 extends TimerTask
{
	final AlarmHandler alarmHandler;

	AlarmHandlerClosure17(
		AlarmHandler alarmHandler)
	{
		this.alarmHandler = alarmHandler;
	}

	public final void run()
	{
		Worker.instance.pushTask(new UnhandledAlarmWorkerTask(this));
	}
}
