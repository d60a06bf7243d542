/*
 * Locks the UI after a period without key presses and keeps a persisted on/off flag for that lock.
 * A shared Timer runs one repeating task that compares the canvas's last key activity with the
 * timeout and calls onKeyInactivity. That method shows the lock popup when the lock is enabled
 * and, on the monitored alarms or planned visits page, stores visit data and prunes old entries.
 * The enabled flag is loaded lazily from Floggy storage into a static KeyLockSetting and written
 * back when changed. Popups are built through showPopupBox, and the lock popup is kept in
 * lockPopup so hideLockPopup can remove it.
 */
package se.jalrizo.mobile;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import net.sourceforge.floggy.persistence.FloggyException;
import net.sourceforge.floggy.persistence.ObjectSet;
import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.PersistableManager;
import net.sourceforge.floggy.persistence.impl.FloggyOutputStream;
import net.sourceforge.floggy.persistence.impl.__Persistable;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.widget.PopupBox;
import org.kalmeo.kuix.widget.TextArea;
import org.kalmeo.kuix.widget.Widget;

import se.jalrizo.mobile.lock.CalbevelHandler;
import se.jalrizo.mobile.storage.VisitStorage;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.alarm.MonitoredAlarmsPage;
import se.jalrizo.mobile.ui.visit.PlannedVisitsPage;
import se.jalrizo.mobile.util.CalendarUtil;

public class KeyLockHandler
{

	private static Timer keyLockTimer;
	private static TimerTask keyActivityTimerTask;
	/**
	 * Milliseconds; zero or below stops scheduling and makes isKeyLockEnabled return false.
	 */
	private static long keyLockTimeout = SessionSettings.DEFAULT_KEYLOCK_TIMEOUT * 1000;

	private static KeyLockSetting keyLockSetting = null;

	public static void setKeyLockTimeoutInSeconds(int timeoutInSeconds)
	{
		keyLockTimeout = timeoutInSeconds * 1000;
	}

	public static void enableKeyLock(boolean enable)
	{
		// Loads the stored setting first if needed, so the save below never gets a null setting;
		// each change is saved at once.
		if (keyLockSetting == null)
			loadStoredKeyLockSetting();

		keyLockSetting.enabled = enable;
		storeKeyLockSetting();
	}

	public static boolean isKeyLockEnabled()
	{
		if (keyLockSetting == null)
			loadStoredKeyLockSetting();

		// A stored true is overridden by a timeout of zero or below.
		return keyLockSetting.enabled && (keyLockTimeout > 0);
	}

	public static boolean isTimerTaskActive()
	{
		return (keyActivityTimerTask != null);
	}

	public static void scheduleKeyActivityTimerTask()
	{
		// One Timer is created on first use and reused; the previous task is cancelled first so
		// only one check task runs.
		if (keyLockTimer == null)
			keyLockTimer = new Timer();
		cancelKeyLockTimerTask();
		keyActivityTimerTask = new TimerTask()
		{

			public final void run()
			{
				Date lastActivity = Kuix.getCanvas().getLastKeyActivity();

				// Identity comparison: while the canvas still reports the very Date already
				// handled, the same idle period does not trigger the lock again.
				if (lastActivity == lastHandledInactivityTime)
					return;

				long elapsedTime = CalendarUtil.getTime().getTime()
					- CalendarUtil.getAdjustedTime(lastActivity).getTime();

				if (elapsedTime > keyLockTimeout)
				{
					lastHandledInactivityTime = lastActivity;
					onKeyInactivity();
				}
			}
		};
		// Checks every half timeout, e.g. 60000 ms gives checks every 30000 ms, so inactivity is
		// noticed more than one timeout and at most half a timeout later after the last key press.
		if (keyLockTimeout > 0) // a timeout of zero turns the key lock off
			keyLockTimer.schedule(keyActivityTimerTask, keyLockTimeout / 2, keyLockTimeout / 2);
	}

	public static void cancelKeyLockTimerTask()
	{
		EventLog.add("Canceled KeyLockTimerTask.");
		// Logs even when nothing was scheduled; nulling the field makes isTimerTaskActive false,
		// while the Timer itself is kept.
		if (keyActivityTimerTask != null)
			keyActivityTimerTask.cancel();

		keyActivityTimerTask = null;
	}

	public static void loadStoredKeyLockSetting()
	{
		try
		{
			final ObjectSet result = PersistableManager.getInstance().find(
				KeyLockSetting.class,
				null, null);

			// Exactly one stored record is used; none or several fall back to a new, enabled
			// setting that is not saved here.
			if (result.size() == 1)
				keyLockSetting = (KeyLockSetting)result.get(0);
			else
				keyLockSetting = new KeyLockSetting();
		}
		catch (FloggyException e)
		{
			EventLog.addError("Failed to get KeyLock setting.", e);
			keyLockSetting = new KeyLockSetting();
		}
	}

	public static void storeKeyLockSetting()
	{
		try
		{
			// Needs keyLockSetting loaded; failures are only logged, so memory and storage can
			// differ.
			PersistableManager.getInstance().save(keyLockSetting);
		}
		catch (FloggyException e)
		{
			EventLog.addError("Failed to save KeyLock setting.", e);
		}
	}

	public static void onKeyInactivity()
	{
		EventLog.add("Handling key inactivity:");
		if (isKeyLockEnabled())
		{
			TmMIDlet.get().getCurrentPage().onKeyLockShown();
			showLockPopup();
		}

		// Runs whether or not the lock is enabled.
		if (MonitoredAlarmsPage.get().isShown() || PlannedVisitsPage.get().isShown())
		{
			VisitHandler.get().storeRequiredData();
			VisitHandler.get().storePersonInfoData();

			// Each condition requests an update on its own, so both together request it twice.
			if (CalbevelHandler.get().isLoggedIn())
				VisitHandler.get().schedulePersonInfoUpdate();

			if (SessionHandler.get().getSettings().isActionMode())
				VisitHandler.get().schedulePersonInfoUpdate();

			// Cutoff is now minus timeToStoreFinishedVisits seconds, e.g. 3600 gives the moment
			// one hour ago.
			Date someTimeAgo = CalendarUtil.addSeconds(CalendarUtil.getTime(),
				-SessionHandler.get().getSettings().timeToStoreFinishedVisits);

			VisitStorage.get().deleteOldEntries(someTimeAgo);
		}

		EventLog.add("Finished handling key inactivity.");
	}

	public static PopupBox showPopupBox(String styleClass, int duration, Object content, int progress,
		String[] buttonTexts, int[] buttonShortcutKeyCodes, String[] buttonOnActions, String onCloseAction)
	{
		// Returns null without a canvas, so callers must allow a missing popup.
		if (Kuix.getCanvas() == null)
			return null;

		PopupBox popupBox = new PopupBox()
		{

			private long startTime = System.currentTimeMillis();

			protected void onRemoved(Widget parent)
			{
				cleanUp();
				// Duration -1 never triggers; otherwise processActionEvent runs only if removal
				// comes after the duration, e.g. with 5000 ms a removal at 6000 ms runs it and one
				// at 2000 ms does not.
				if (this.duration != -1 && System.currentTimeMillis() - startTime > this.duration)
					processActionEvent();
				Kuix.getCanvas().repaintNextFrame();
			}
		};

		popupBox.setStyleClass(styleClass);
		popupBox.setDuration(duration);
		popupBox.setContent(content);
		popupBox.setProgress(progress);
		popupBox.setButtons(buttonTexts, buttonShortcutKeyCodes, buttonOnActions);
		popupBox.setOnAction(onCloseAction);

		Kuix.getCanvas().getDesktop().addPopup(popupBox);

		return popupBox;
	}

	public static Widget createMsgText(String msg)
	{
		TextArea ta = new TextArea();
		ta.setStyled(true);
		ta.setText(msg);
		return ta;
	}

	public static void showLockPopup()
	{
		Widget w = createMsgText(Texts.ALERT_PRESS_STAR_TO_UNLOCK);

		// Duration -1 keeps this popup until hideLockPopup removes it.
		lockPopup = showPopupBox("tmAlert", -1, w, -1,
			new String[]{"*"}, new int[]{2097152}, new String[]{TmCmd.ShowRightButtonUnlockPopup}, null);

		CalbevelHandler.get().onGuiLocked();
	}

	public static void hideLockPopup()
	{
		if (lockPopup != null)
		{
			lockPopup.remove();
			lockPopup = null;
		}

		CalbevelHandler.get().onGuiUnlocked();
	}

	public static void showRightButtonUnlockPopup()
	{
		Widget w = createMsgText(Texts.ALERT_PRESS_RIGHT_TO_UNLOCK);

		// When removed after 5000 ms, the close action TmCmd.ShowLockPopup is processed; the
		// button runs TmCmd.HideLockPopup instead.
		showPopupBox("tmAlert", 5000, w, -1,
			new String[]{Texts.CMD_UNLOCK}, new int[]{64}, new String[]{TmCmd.HideLockPopup}, TmCmd.ShowLockPopup);
	}

	public static void showRightButtonLockPopup()
	{
		Widget w = createMsgText(Texts.ALERT_PRESS_TO_LOCK);

		// Mirror of the unlock prompt: the button runs TmCmd.ShowLockPopup, timing out runs
		// TmCmd.HideLockPopup.
		showPopupBox("tmAlert", 5000, w, -1,
			new String[]{Texts.CMD_LOCK}, new int[]{64}, new String[]{TmCmd.ShowLockPopup}, TmCmd.HideLockPopup);
	}

	/**
	 * Shared with the check task; holds the last activity Date that already caused inactivity
	 * handling.
	 */
	static Date lastHandledInactivityTime = null;

	public static class KeyLockSetting implements Persistable, __Persistable
	{

		boolean enabled;

		public int __id = -1;

		public KeyLockSetting()
		{
			enabled = true;
		}

		public int __getId()
		{
			return __id;
		}

		public void __setId(int id)
		{
			__id = id;
		}

		public String getRecordStoreName()
		{
			return "KeyLockHandler$KeyLockSetting-98";
		}

		public void __delete() throws Exception
		{
		}

		/**
		 * Reads back the single boolean written by __serialize; readVersion is not used.
		 */
		public void __deserialize(byte[] data, boolean readVersion) throws Exception
		{
			DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));

			enabled = stream.readBoolean();

			stream.close();
		}

		public byte[] __serialize() throws Exception
		{
			FloggyOutputStream stream = new FloggyOutputStream();

			stream.writeBoolean(enabled);

			stream.flush();

			return stream.toByteArray();
		}
	}

	/**
	 * Current lock popup, or null when none is shown or no canvas existed.
	 */
	static PopupBox lockPopup;

}
