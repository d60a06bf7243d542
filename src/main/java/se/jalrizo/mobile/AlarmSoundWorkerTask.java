/*
 * Worker task that plays the alarm sound again and schedules the next replay while the current
 * alarm is still marked "Unhandled", so the sound repeats on each timer round until the status
 * changes or no alarm is current; it always returns true.
 */
package se.jalrizo.mobile;

import se.jalrizo.mobile.ui.TmWorkerTask;

class AlarmSoundWorkerTask extends TmWorkerTask
{
	private final AlarmSoundTimerTask timerTask;

	AlarmSoundWorkerTask(
		AlarmSoundTimerTask timerTask)
	{
		this.timerTask = timerTask;
	}

	public boolean runProtected()
	{
		if (timerTask.alarmHandler.currentAlarm != null
			&& timerTask.alarmHandler.currentAlarm.status == "Unhandled")
		{
			timerTask.alarmHandler.playAlarmSound(timerTask.alarmHandler.currentAlarm);
			timerTask.alarmHandler.scheduleAlarmSoundTimerTask();
		}

		return true;
	}
}
