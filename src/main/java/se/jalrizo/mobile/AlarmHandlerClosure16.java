package se.jalrizo.mobile;

import java.util.TimerTask;

import org.kalmeo.util.worker.Worker;

class AlarmHandlerClosure16 extends TimerTask
{
	final AlarmHandler alarmHandler;

	AlarmHandlerClosure16(
		AlarmHandler alarmHandler)
	{
		this.alarmHandler = alarmHandler;
	}

	public final void run()
	{
		Worker.instance.pushTask(new AlarmSoundWorkerTask(this));
	}
}
