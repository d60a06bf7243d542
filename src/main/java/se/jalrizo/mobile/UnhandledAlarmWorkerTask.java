/*
 * Worker task that, when the alarm page is shown and the current alarm is still marked
 * "Unhandled", logs this and returns to the previous page; otherwise it does nothing, and it
 * always returns true.
 */
package se.jalrizo.mobile;

import se.jalrizo.mobile.ui.TmWorkerTask;
import se.jalrizo.mobile.ui.alarm.AlarmPage;

class UnhandledAlarmWorkerTask extends TmWorkerTask
{
	private final AlarmUnhandledTimerTask timerTask;

	UnhandledAlarmWorkerTask(
		AlarmUnhandledTimerTask timerTask)
	{
		this.timerTask = timerTask;
	}

	public boolean runProtected()
	{
		if (AlarmPage.get().isShown()
			&& timerTask.alarmHandler.currentAlarm != null
			&& timerTask.alarmHandler.currentAlarm.status == "Unhandled")
		{
			EventLog.add("Ignored the alarm as it was unhandled for long.");

			AlarmPage.get().showPrevious();
		}

		return true;
	}
}
