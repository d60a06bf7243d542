/*
 * Timer callback that queues an UnhandledAlarmWorkerTask on the Kuix Worker, passing itself so the
 * task can reach alarmHandler.
 */
package se.jalrizo.mobile;

import java.util.TimerTask;

import org.kalmeo.util.worker.Worker;

class AlarmUnhandledTimerTask extends TimerTask
{
	final AlarmHandler alarmHandler;

	AlarmUnhandledTimerTask(
		AlarmHandler alarmHandler)
	{
		this.alarmHandler = alarmHandler;
	}

	public final void run()
	{
		Worker.instance.pushTask(new UnhandledAlarmWorkerTask(this));
	}
}
