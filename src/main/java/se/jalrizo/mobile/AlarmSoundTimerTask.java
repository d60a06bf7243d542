/*
 * Timer callback that queues an AlarmSoundWorkerTask on the Kuix Worker, passing itself so the
 * task can reach alarmHandler.
 */
package se.jalrizo.mobile;

import java.util.TimerTask;

import org.kalmeo.util.worker.Worker;

class AlarmSoundTimerTask extends TimerTask
{
	final AlarmHandler alarmHandler;

	AlarmSoundTimerTask(
		AlarmHandler alarmHandler)
	{
		this.alarmHandler = alarmHandler;
	}

	public final void run()
	{
		Worker.instance.pushTask(new AlarmSoundWorkerTask(this));
	}
}
