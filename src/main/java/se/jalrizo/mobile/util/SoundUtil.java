/*
 * Plays one WAV alarm clip through a cached, realized MMAPI Player. In auto-restart mode it
 * replays the clip on a Timer every 30 s, up to a play-count limit. playAlarmSound and
 * stopAlarmSound are synchronized on the class, and the timer task locks the class before calling
 * back. The task field and the counter are therefore changed only under that lock. stopAlarmSound
 * stops the player and cancels the task, which ends the restart cycle.
 */
package se.jalrizo.mobile.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import org.kalmeo.kuix.core.KuixMIDlet;

import se.jalrizo.mobile.EventLog;

/**
 * Sound manager mechanics
 */
public class SoundUtil {
	/**
	 * Players are cached by resource path, each realized once and then reused.
	 */
	private static Hashtable players = new Hashtable();
	final static String PLAY_ERROR_MSG = "Failed to play sound.";
	final static String STOP_ERROR_MSG = "Failed to stop sound.";

	final static String ALARM_SOUND_FILE = "/snd/alarm.wav";

	static Timer alarmSoundTimer;
	static TimerTask alarmSoundTimerTask;
	/**
	 * Counts plays in the current auto-restart sequence and is compared with the limit below.
	 */
	static int autoRestartAlarmSoundPlayCount;
	final static int AUTO_RESTART_ALARM_SOUND_MAX_PLAY_COUNT = 30;
	final static int AUTO_RESTART_ALARM_SOUND_PERIOD = 30 * 1000;

	/**
	 * These values choose the loop count and the restart behaviour in playAlarmSound.
	 */
	public class SoundClip {
		public static final int IncomingVoiceAlarmSound = 0;
		public static final int IncomingTechnicalAlarmSound = 1;
		public static final int AutoRestartAlarmSound = 2;
	}

	private static Player getPlayer(final String soundFile)
			throws IOException, MediaException {

		if (!players.containsKey(soundFile)) {
			try {
				EventLog.add("Creating audio player for: " + soundFile);

				final InputStream is = KuixMIDlet.getDefault().getClass()
						.getResourceAsStream(soundFile);
				// The content type is fixed to audio/x-wav for any file passed in.
				Player p = Manager.createPlayer(is, "audio/x-wav");
				// Realized before caching, so later plays skip that setup.
				p.realize();
				SoundUtil.players.put(soundFile, p);
			} catch (final IOException e) {
				throw e;
			} catch (final MediaException e) {
				throw e;
			}
		}
		return (Player) SoundUtil.players.get(soundFile);
	}

	public static synchronized void playAlarmSound(int alarmSound) {
		try {
			final Player p = getPlayer(ALARM_SOUND_FILE);

			// Stopped first because MMAPI rejects setLoopCount on a started Player.
			p.stop();

			// wait some
			Thread.sleep(50);

			// set loop and then go
			if (alarmSound == SoundClip.IncomingVoiceAlarmSound)
				p.setLoopCount(10);
			else if (alarmSound == SoundClip.AutoRestartAlarmSound) {
				p.setLoopCount(10);
				// The counter is reset only when no task is active, so timer-driven repeats keep
				// counting. Trace: the first call sets it to 1 and each timer run adds 1. The run
				// that finds it at 30 cancels the task but still starts that play.
				if (alarmSoundTimerTask == null)
					autoRestartAlarmSoundPlayCount = 0;
				scheduleAlarmSoundTimerTask();
			} else if (alarmSound == SoundClip.IncomingTechnicalAlarmSound)
				p.setLoopCount(1);

			p.start();
		} catch (final Exception e) {
			EventLog.addError(PLAY_ERROR_MSG, e);
		}
	}

	public static synchronized void stopAlarmSound() {
		try {
			final Player p = getPlayer(ALARM_SOUND_FILE);
			p.stop();

			cancelAlarmSoundTimerTask();
		} catch (final Exception e) {
			EventLog.addError(STOP_ERROR_MSG, e);
		}
	}

	private static void scheduleAlarmSoundTimerTask() {

		// The timer is created once and kept, and cancelling only cancels the task.
		if (alarmSoundTimer == null)
			alarmSoundTimer = new Timer();

		if (autoRestartAlarmSoundPlayCount < AUTO_RESTART_ALARM_SOUND_MAX_PLAY_COUNT) {
			autoRestartAlarmSoundPlayCount++;

			// Only one repeating task exists at a time, so later calls only advance the counter.
			if (alarmSoundTimerTask == null) {
				alarmSoundTimerTask = new TimerTask() {
					public void run() {
						synchronized (SoundUtil.class) {
							// A task that was cancelled or replaced while it waited for the lock
							// does nothing.
							if (alarmSoundTimerTask == this)
								SoundUtil.playAlarmSound(SoundClip.AutoRestartAlarmSound);
						}
					}
				};
				// The first replay comes 30 s after scheduling, then one every 30 s.
				alarmSoundTimer.schedule(alarmSoundTimerTask,
						AUTO_RESTART_ALARM_SOUND_PERIOD, AUTO_RESTART_ALARM_SOUND_PERIOD);
			}
		} else {			
			cancelAlarmSoundTimerTask();			
		}
	}

	private static void cancelAlarmSoundTimerTask() {
		if (alarmSoundTimerTask != null) {
			alarmSoundTimerTask.cancel();
			// Clearing the field lets the next auto-restart request reset the counter.
			alarmSoundTimerTask = null;
		}
	}
}
