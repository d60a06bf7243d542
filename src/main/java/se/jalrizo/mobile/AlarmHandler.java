/*
 * Runs the lifecycle of incoming alarms: it receives them, alerts the user, and sends accept,
 * reject and call outcomes back through each alarm's sender. It also keeps the monitored and
 * finished lists and reports completed alarms and visits as tasks. handleReceivedData sends new
 * AlarmInfo objects to handleAlarm and central AlarmStatusMessages to handleAlarmStatusMessage,
 * which acts only when a message matches the current alarm. Status changes all go through
 * changeAlarmStatus, which logs them and tells the single observer. One shared Timer drives the
 * timeouts for sound repeat, assignment failure, call failure, unhandled alarms and monitor
 * reminders, and each slot is cancelled before it is rescheduled. UI work started from status
 * messages and timers is queued on Worker.instance.
 */
package se.jalrizo.mobile;

import java.util.Date;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.kalmeo.kuix.widget.TextArea;
import org.kalmeo.util.worker.Worker;

import se.jalrizo.mobile.data.AlarmTaskMessage;
import se.jalrizo.mobile.data.VisitTaskMessage;
import se.jalrizo.mobile.dm800.AlarmHandlingPost;
import se.jalrizo.mobile.dm800.ListRequest;
import se.jalrizo.mobile.dm800.data.AlarmInfo;
import se.jalrizo.mobile.dm800.data.AlarmStatusMessage;
import se.jalrizo.mobile.dm800.data.Service;
import se.jalrizo.mobile.dm800.data.Visit;
import se.jalrizo.mobile.storage.AlarmInfoStorage;
import se.jalrizo.mobile.ui.PopupWithButtons;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.TitleBar;
import se.jalrizo.mobile.ui.TmAlerts;
import se.jalrizo.mobile.ui.TmWorkerTask;
import se.jalrizo.mobile.ui.UiUtil;
import se.jalrizo.mobile.ui.alarm.AlarmPage;
import se.jalrizo.mobile.ui.alarm.MonitoredAlarmsPage;
import se.jalrizo.mobile.util.CalendarUtil;
import se.jalrizo.mobile.util.SoundUtil;
import se.jalrizo.mobile.util.SoundUtil.SoundClip;

public class AlarmHandler {

	/**
	 * Resolves the handler through the session rather than a static field, so the instance is
	 * whichever one SessionHandler currently holds.
	 */
	public static AlarmHandler get() {
		return SessionHandler.get().getAlarmHandler();
	}

	/**
	 * One timer thread runs every timeout task. Once the timer has been cancelled, schedule throws
	 * IllegalStateException, which most of the schedule methods below swallow.
	 */
	private Timer timer = new Timer();
	/**
	 * Each TimerTask field holds the pending task of its kind, or null. The cancel methods reset
	 * the field to null after cancelling.
	 */
	private TimerTask monitorCheckTimerTask;
	private TimerTask alarmAssignmentFailedAlertTimerTask;
	private TimerTask incomingCallFailedAlertTimerTask;
	private TimerTask alarmSoundTimerTask;
	private TimerTask alarmUnhandledTimerTask;
	private Vector reasonList;
	/**
	 * The alarm being offered or handled right now. It is null before any alarm arrives and after
	 * rejectCurrentAlarm.
	 */
	AlarmInfo currentAlarm;
	private Vector monitoredAlarms;
	private Vector finishedAlarms;
	/**
	 * Only one observer is kept; setAlarmObserver replaces the previous one instead of adding
	 * another.
	 */
	public AlarmObserver alarmStatusObserver;

	public void setAlarmObserver(AlarmObserver observer) {
		this.alarmStatusObserver = observer;

	}

	public AlarmInfo getCurrentAlarm() {
		return currentAlarm;
	}

	/**
	 * The status is stored only when ai is non-null. Call events pass null so that they only log
	 * and notify the observer without touching any alarm.
	 */
	public void changeAlarmStatus(AlarmInfo ai, String status) {
		if (ai != null) {
			ai.status = status;
		}
		EventLog.add("AlarmStatusChanged: " + status);
		if (alarmStatusObserver != null) {
			alarmStatusObserver.alarmStatusChanged(ai, status);
		}
	}

	/**
	 * Created lazily. loadStoredAlarms replaces this Vector with a new one, so a reference
	 * obtained earlier stops reflecting the list.
	 */
	public Vector getMonitoredAlarms() {
		if (monitoredAlarms == null) {
			monitoredAlarms = new Vector();
		}
		return monitoredAlarms;
	}

	public Vector getFinishedAlarms() {
		if (finishedAlarms == null) {
			finishedAlarms = new Vector();
		}
		return finishedAlarms;
	}

	public Vector getReasonList() {
		if (reasonList == null) {
			reasonList = new Vector();
		}
		return reasonList;
	}

	/**
	 * Deletes stored entries older than one day. It then splits the user's remaining stored
	 * alarms, in storage order: "Completed" goes to the finished list and every other status to
	 * the monitored list. Any exception is logged and swallowed, so the lists may be left freshly
	 * reset but only partly filled.
	 */
	public void loadStoredAlarms() {
		Date oneDayAgo = CalendarUtil.addDays(CalendarUtil.getTime(), -1);
		try {
			AlarmInfoStorage.get().deleteOldEntries(oneDayAgo);

			Vector alarms = AlarmInfoStorage.get().getLightAlarms(
					SessionHandler.get().getUserName());
			finishedAlarms = new Vector();
			monitoredAlarms = new Vector();
			for (int i = 0; i < alarms.size(); i++) {
				AlarmInfo ai = (AlarmInfo) alarms.elementAt(i);
				if ("Completed".equals(ai.getStatus())) {
					finishedAlarms.addElement(ai);
				} else {
					monitoredAlarms.addElement(ai);
				}
			}
			// A monitor check is armed only when at least one monitored alarm exists; otherwise no
			// reminder cycle starts.
			if (monitoredAlarms.size() > 0) {
				scheduleMonitorCheck();
			}
		} catch (Exception ex) {
			EventLog.addError("Error in AlarmHandler::loadAlarms.", ex);
		}

	}

	/**
	 * Sends the request asynchronously. A response replaces reasonList; on failure or timeout the
	 * previous list is kept. Both paths turn the title bar's loading indicator off.
	 */
	public void requestReasonList() {
		TitleBar.enableLoadingMode(true);
		Dm80Handler.get().send(
				new ListRequest("TESList", "Category", "ALARM_REASON") {
					public void onResponse(Object data) {
						reasonList = (Vector) data;
						EventLog.add("Got reasonlist.");
						TitleBar.enableLoadingMode(false);
					}

					public void onFailureOrTimeout() {
						EventLog.add("Failed to get reasonlist.");
						TitleBar.enableLoadingMode(false);
					}

					public String toString() {
						return "AlarmReasonListRequest";
					}
				});
	}

	/**
	 * Vibrates for 800 ms, then picks the clip by alarm type. If playback fails, the error is only
	 * logged and handling of the alarm continues.
	 */
	void playAlarmSound(AlarmInfo ai) {
		EventLog.add("Vibrating and playing sound.");
		Display.getDisplay(TmMIDlet.get()).vibrate(800); // Vibrate for 800
		// milliseconds

		try {
			if (ai.isVoiceAlarm()) {
				SoundUtil.playAlarmSound(SoundClip.IncomingVoiceAlarmSound);
			} else {
				SoundUtil.playAlarmSound(SoundClip.IncomingTechnicalAlarmSound);
			}
		} catch (Exception ex) {
			EventLog.addError("Failed to play sound.", ex);
		}
	}

	/**
	 * Drops the new alarm while the current one is "Assigned" or "Accepted". Otherwise the
	 * observer is told first, then leftover sound, assignment and call timers are cancelled and
	 * the 10-minute unhandled timer is started, before the alarm becomes current.
	 */
	public void handleAlarm(AlarmInfo alarmInfo) {
		EventLog.add("Received alarm.");
		if (isHandlingIncomingAlarm()) {
			EventLog.add("Skipped alarm due to current ongoing alarm.");
			return;
		}

		if (alarmStatusObserver != null) {
			alarmStatusObserver.alarmReceived(alarmInfo);
		}

		EventLog.add("Canceling timers.");
		cancelAlarmSoundTimerTask();
		cancelAlarmAssignmentFailedAlertTimerTask();
		cancelCallFailedAlert();
		scheduleAlarmUnhandledTimerTask();

		EventLog.add("Setting operator.");

		// The logged-in user becomes the operator; signAlarm later copies this value into the
		// AlarmTaskMessage.
		alarmInfo.operator = SessionHandler.get().getUserName();

		try {
			currentAlarm = alarmInfo;

			TmMIDlet.get().showApplication();

			playAlarmSound(currentAlarm);
			// Re-arms the 20-second sound task. Taking, rejecting or a revoke cancels it.
			scheduleAlarmSoundTimerTask();

			AlarmPage.get().setAlarmInfo(currentAlarm);

			// The page is shown from a queued worker task; setAlarmInfo above runs directly on the
			// calling thread.
			Worker.instance.pushTask(new TmWorkerTask() {
				public boolean runProtected() {
					AlarmPage.get().show(true);
					return true;
				}
			});
		} catch (Exception ex) {
			EventLog.addError("Failed handle alarm", ex);
		}
	}

	/**
	 * A message counts only when both its alarmCode and alarmNo equal the current alarm's values,
	 * so those fields must be non-null. Any match cancels the unhandled timer first, whatever the
	 * status. Statuses other than the five handled here are then ignored.
	 */
	public void handleAlarmStatusMessage(AlarmStatusMessage alarmStatusMsg) {
		EventLog.add("Received alarm status: " + alarmStatusMsg.status);
		if (currentAlarm != null
				&& currentAlarm.alarmCode.equals(alarmStatusMsg.alarmCode)
				&& currentAlarm.alarmNr.equals(alarmStatusMsg.alarmNo)) {

			cancelAlarmUnhandledTimerTask();

			if ("Revoked".equals(alarmStatusMsg.status)) {
				cancelAlarmSoundTimerTask();

				String previousStatus = currentAlarm.status;

				// Calls equals on the stored status, so a matched alarm must already carry a
				// non-null status.
				if (previousStatus.equals("Accepted")) {
					cancelAlarmAssignmentFailedAlertTimerTask();
					Worker.instance.pushTask(new TmWorkerTask() {
						public boolean runProtected() {

							AlarmPage.get().showPrevious();
							TmAlerts.alert(Texts.ALERT_ALARM_ALREADY_TAKEN);
							changeAlarmStatus(currentAlarm, "Revoked");
							return true;
						}
					});
				} else if (previousStatus.equals("Rejected")) {
					// Nothing to revoke
				} else if (previousStatus.equals("Monitored")) {
					// The list and storage are cleaned up at once. Only the page change and the
					// alert wait for the worker.
					getMonitoredAlarms().removeElement(currentAlarm);
					currentAlarm.removeFromStorage();
					Worker.instance.pushTask(new TmWorkerTask() {
						public boolean runProtected() {

							AlarmPage.get().showPrevious();
							TmAlerts
									.alert(Texts.ALERT_ASSIGNED_ALARM_WAS_REVOKED);
							changeAlarmStatus(currentAlarm, "Revoked");
							return true;
						}
					});
				} else {
					if (currentAlarm != null
							&& currentAlarm.alarmNr
									.equals(alarmStatusMsg.alarmNo)) {
						Worker.instance.pushTask(new TmWorkerTask() {
							public boolean runProtected() {

								AlarmPage.get().showPrevious();
								changeAlarmStatus(currentAlarm, "Revoked");
								return true;
							}
						});

					}
				}
			} else if ("Assigned".equals(alarmStatusMsg.status)) {
				// "Assigned" confirms the take, so the assignment-failure alert must not fire. The
				// 800 ms vibration signals the confirmation.
				cancelAlarmAssignmentFailedAlertTimerTask();
				Display.getDisplay(TmMIDlet.get()).vibrate(800); // Vibrate for
				// 800
				// milliseconds

				Worker.instance.pushTask(new TmWorkerTask() {
					public boolean runProtected() {
						// Marks the alarm Monitored, stores it and puts it first in the monitored
						// list. DM80 alarms then get Sign and Monitor commands, and voice alarms
						// wait for the call. Other alarms open the monitored list page.
						monitorCurrentAlarm();
						if (currentAlarm.isDm80Alarm()) {
							AlarmPage.get().removeAllCommands();
							AlarmPage.get().addLeftCommand(TmCmd.SignAlarm);
							AlarmPage.get().addRightCommand(
									TmCmd.MonitorAlarm);
							if (currentAlarm.isVoiceAlarm()) {
								prepareForIncomingCall();
							} else {
								AlarmPage.get().show();
							}
						} else {
							MonitoredAlarmsPage.get().show();
						}
						return true;
					}
				});

			} else if ("CallAnswered".equals(alarmStatusMsg.status)) {
				cancelCallFailedAlert();
				Worker.instance.pushTask(new TmWorkerTask() {
					public boolean runProtected() {
						// The settings flag decides whether the user must confirm the call outcome
						// or the waiting alert is simply hidden.
						if (SessionHandler.get().getSettings().callFinishConfirmationEnabled) {
							TmAlerts
									.alertConfirmation(
											Texts.ALERT_CALL_FINISHED_CONFIRMATION,
											TmCmd.CallFinishedCorrectly,
											TmCmd.CallFailed);
						} else {
							TmAlerts.hideCurrentAlert();
						}
						changeAlarmStatus(null, "CallAnswered");
						return true;
					}
				});

			} else if ("CallFinished".equals(alarmStatusMsg.status)) {
				cancelCallFailedAlert();
				// Brings the application forward and notifies the observer. No alarm status or
				// page command changes here.
				TmMIDlet.get().showApplication();
				changeAlarmStatus(null, alarmStatusMsg.status);

			} else if ("CallFailed".equals(alarmStatusMsg.status)) {
				cancelCallFailedAlert();
				// Unlike CallFinished, this path also swaps the page commands to Call, Sign and
				// Monitor through showCallFailed.
				showCallFailed();
				TmMIDlet.get().showApplication();
				changeAlarmStatus(null, alarmStatusMsg.status);
			}
		} else {
			EventLog
					.add("AlarmCode and AlarmNo not same as current alarm. Ignoring status.");

		}

	}

	/**
	 * Data of any other type is ignored without logging.
	 */
	public void handleReceivedData(Object data) {
		if (data instanceof AlarmInfo) {
			handleAlarm((AlarmInfo) data);
		} else if (data instanceof AlarmStatusMessage) {
			handleAlarmStatusMessage((AlarmStatusMessage) data);
		}
	}

	/**
	 * Stops the sound, stamps the answer time, reports "Rejected" and then clears currentAlarm.
	 * After that, take, finish and call-failed calls return early, and status messages for this
	 * alarm no longer match.
	 */
	public void rejectCurrentAlarm() {
		if (currentAlarm == null) {
			return;
		}
		EventLog.add("Rejecting alarm.");
		cancelAlarmSoundTimerTask();
		currentAlarm.timeAnswered = CalendarUtil.getTime();
		changeAlarmStatus(currentAlarm, "Rejected");
		currentAlarm.sender.send(new AlarmHandlingPost(currentAlarm, "Rejected"));

		currentAlarm = null;
	}

	/**
	 * After the "Accepted" post, the assignment timer waits for an "Assigned" status. If the timer
	 * fires first, the status becomes "Unhandled" and the 10-minute unhandled timer restarts. A
	 * send failure only shows an alert.
	 */
	public void takeCurrentAlarm() {
		if (currentAlarm == null) {
			return;
		}
		EventLog.add("Taking alarm.");
		cancelAlarmSoundTimerTask();

		currentAlarm.timeAnswered = CalendarUtil.getTime();
		changeAlarmStatus(currentAlarm, "Accepted");
		currentAlarm.sender.send(new AlarmHandlingPost(currentAlarm,
				"Accepted") {
			public void onFailureOrTimeout() {
				TmAlerts.alert(Texts.ALERT_ERROR_FAILED_SENDING);
			}
		});

		scheduleAlarmAssignmentFailedAlertTimerTask();
		TmAlerts.alertBlocking(Texts.ALERT_TAKING_ALARM);
	}

	/**
	 * Only posts "CallFinished"; the local alarm status is left unchanged here.
	 */
	public void finishCurrentAlarm() {
		if (currentAlarm == null) {
			return;
		}
		EventLog.add("Finishing alarm.");

		currentAlarm.sender.send(new AlarmHandlingPost(currentAlarm,
				"CallFinished") {
			public void onFailureOrTimeout() {
				TmAlerts.alert(Texts.ALERT_ERROR_FAILED_SENDING);
			}
		});
	}

	/**
	 * Only posts "CallFailed"; the local alarm status is left unchanged here.
	 */
	public void notifyCentralCallFailed() {
		if (currentAlarm == null) {
			return;
		}
		EventLog.add("Notifying that call failed.");

		currentAlarm.sender.send(new AlarmHandlingPost(currentAlarm,
				"CallFailed") {
			public void onFailureOrTimeout() {
				TmAlerts.alert(Texts.ALERT_ERROR_FAILED_SENDING);
			}
		});
	}

	/**
	 * The failure timer and the blocking alert both use incomingCallTimeout in seconds. For
	 * example, 30 gives 30000 ms for each. CallAnswered, CallFinished or CallFailed cancel the
	 * timer.
	 */
	public void prepareForIncomingCall() {
		EventLog.add("Preparing for call.");
		AlarmPage.get().show();

		scheduleIncomingCallFailedAlert();
		TmAlerts.alertBlocking(Texts.ALERT_WAITING_FOR_CALL, 1000 * SessionHandler.get().getSettings().incomingCallTimeout);
	}

	/**
	 * Inserting at index 0 keeps the monitored list newest first, so getFirstMonitoredAlarmInfo
	 * returns the latest monitored alarm. scheduleMonitorCheck does nothing if a check is already
	 * pending.
	 */
	public void monitorCurrentAlarm() {
		if (currentAlarm == null) {
			return;
		}
		EventLog.add("Monitoring CALL." + currentAlarm.alarmCode);
		changeAlarmStatus(currentAlarm, "Monitored");

		currentAlarm.store();
		getMonitoredAlarms().insertElementAt(currentAlarm, 0);

		scheduleMonitorCheck();
	}

	/**
	 * Closes the alarm with the given reason and stores it as "Completed". It then moves it to the
	 * front of the finished list and sends an AlarmTaskMessage built from its fields.
	 */
	public void signAlarm(AlarmInfo alarmInfo, String reasonID) {
		if (alarmInfo == null) {
			return;
		}
		EventLog.add("Signing alarm.");

		alarmInfo.timeClosed = CalendarUtil.getTime();
		alarmInfo.alarmReasonID = reasonID;

		changeAlarmStatus(alarmInfo, "Completed");

		alarmInfo.store();

		moveAlarmFromMonitoredToFinishedList(alarmInfo);

		AlarmTaskMessage tm = new AlarmTaskMessage();
		tm.timeSpentOnAlarm = alarmInfo.getSecondsSpentOnAlarm();
		tm.presenceVerificationMethod = alarmInfo.presenceVerificationMethod;
		// The BT tag battery status is read only for "STT-BT-TAG" verification and only when
		// person info exists to supply the rfid.
		if ("STT-BT-TAG".equals(alarmInfo.presenceVerificationMethod)) {
			if (alarmInfo.personInfo != null) {
				tm.btTagBatteryStatus = VisitHandler.get()
						.popBtTagBatteryStatus(alarmInfo.personInfo.rfid);
			}
		}
		tm.operator = alarmInfo.operator;
		tm.alarmCode = alarmInfo.alarmCode;
		tm.alarmNr = alarmInfo.alarmNr;
		tm.alarmReasonID = alarmInfo.alarmReasonID;
		tm.personnelId = SessionHandler.get().getPersonnelId();
		tm.meNumber = alarmInfo.operatorNo;

		TaskHandler.get().sendTask(tm);

	}

	/**
	 * removeElement does nothing if the alarm is absent; the alarm is still added at the front of
	 * the finished list. Errors are logged, not thrown.
	 */
	void moveAlarmFromMonitoredToFinishedList(AlarmInfo ai) {
		try {
			getMonitoredAlarms().removeElement(ai);
			getFinishedAlarms().insertElementAt(ai, 0);
		} catch (Exception ex) {
			EventLog.addError(ex.getMessage(), ex);
		}
	}

	/**
	 * Only Visit.STATUS_FINISHED completes the alarm and moves it between lists. Any other status
	 * just stores the alarm and reports it. personInfo must be non-null because its ssn is read
	 * unconditionally.
	 */
	public void reportVisit(AlarmInfo alarmInfo, int status) {
		if (alarmInfo == null) {
			return;
		}
		if (status == Visit.STATUS_FINISHED) {
			alarmInfo.timeClosed = CalendarUtil.getTime();
			changeAlarmStatus(alarmInfo, "Completed");
			moveAlarmFromMonitoredToFinishedList(alarmInfo);
		}
		alarmInfo.store();
		EventLog.add("Reporting alarm visit.");

		VisitTaskMessage tm = new VisitTaskMessage();
		tm.ssn = alarmInfo.personInfo.ssn;
		tm.personnelId = SessionHandler.get().getPersonnelId();
		tm.operator = SessionHandler.get().getUserName();
		tm.status = status;
		tm.visitStartTime = alarmInfo.timeVisitStarted;
		tm.visitId = alarmInfo.alarmNr;
		tm.meNumber = alarmInfo.operatorNo;

		// Performed services are sent as their ids, and only for STATUS_SERVICED.
		if (status == Visit.STATUS_SERVICED) {
			tm.performedServices = new Vector();
			Enumeration e = alarmInfo.performedServices.elements();
			while (e.hasMoreElements()) {
				Service s = (Service) e.nextElement();
				tm.performedServices.addElement(s.id);
			}
		}

		TaskHandler.get().sendTask(tm);
	}

	/**
	 * The delay is callAssignmentTimeout seconds; for example, 45 gives 45000 ms. When it fires,
	 * the worker marks the current alarm Unhandled and re-arms the unhandled timer if an alarm
	 * exists, and shows the alert either way.
	 */
	synchronized void scheduleAlarmAssignmentFailedAlertTimerTask() {
		cancelAlarmAssignmentFailedAlertTimerTask();
		alarmAssignmentFailedAlertTimerTask = new TimerTask() {
			public final void run() {
				Worker.instance.pushTask(new TmWorkerTask() {
					public boolean runProtected() {
						if (currentAlarm != null) {
							changeAlarmStatus(currentAlarm, "Unhandled");
							scheduleAlarmUnhandledTimerTask();
						}
						TmAlerts.alert(Texts.ALERT_CALL_ASSIGNMENT_FAILED);
						return true;
					}
				});
			}
		};

		try {
			timer.schedule(alarmAssignmentFailedAlertTimerTask, 1000 * SessionHandler.get().getSettings().callAssignmentTimeout);
		} catch (IllegalStateException ex) {
		}
	}

	synchronized void cancelAlarmAssignmentFailedAlertTimerTask() {
		if (alarmAssignmentFailedAlertTimerTask != null) {
			alarmAssignmentFailedAlertTimerTask.cancel();
			alarmAssignmentFailedAlertTimerTask = null;
		}
	}

	/**
	 * Replaces the page commands with Call on the left and Sign and Monitor on the right, then
	 * alerts. It runs on the worker, so it can be called from the timer thread.
	 */
	public void showCallFailed() {

		Worker.instance.pushTask(new TmWorkerTask() {
			public boolean runProtected() {

				AlarmPage.get().removeAllCommands();
				AlarmPage.get().addLeftCommand(TmCmd.Call);
				AlarmPage.get().addRightCommand(TmCmd.SignAlarm);
				AlarmPage.get().addRightCommand(TmCmd.MonitorAlarm);

				TmAlerts.alert(Texts.ALERT_INCOMING_CALL_FAILED);
				return true;
			}
		});
	}

	/**
	 * Uses the same incomingCallTimeout as the blocking alert in prepareForIncomingCall, so the
	 * failure alert replaces that alert when the wait expires.
	 */
	synchronized void scheduleIncomingCallFailedAlert() {
		cancelCallFailedAlert();
		incomingCallFailedAlertTimerTask = new TimerTask() {
			public final void run() {
				showCallFailed();
			}
		};

		try {
			timer.schedule(incomingCallFailedAlertTimerTask, 1000 * SessionHandler.get().getSettings().incomingCallTimeout);
		} catch (IllegalStateException ex) {
		}
	}

	synchronized void cancelCallFailedAlert() {
		if (incomingCallFailedAlertTimerTask != null) {
			incomingCallFailedAlertTimerTask.cancel();
			incomingCallFailedAlertTimerTask = null;
		}
	}

	/**
	 * Keeps at most one pending check. The delay is half the reminder timeout: 600 seconds gives
	 * 300000 ms. This call does not catch IllegalStateException.
	 */
	synchronized void scheduleMonitorCheck() {
		if (monitorCheckTimerTask != null) {
			return;
		}
		monitorCheckTimerTask = new MonitorCheckTimerTask(this);
		timer.schedule(monitorCheckTimerTask, (1000 * SessionHandler.get().getSettings().monitorReminderTimeout) / 2);
	}

	/**
	 * The field is cleared before scheduling again so that scheduleMonitorCheck is not blocked.
	 * Rescheduling stops once the monitored list is empty.
	 */
	public synchronized void checkMonitoredAlarms() {
		if (!SessionHandler.get().isLoggedIn()) {
			return;
		}
		EventLog.add("Checking monitored alarms.");
		monitorCheckTimerTask = null;
		AlarmInfo ai = getFirstMonitoredAlarmInfo();
		if (ai != null) {
			if (shouldMonitoredAlarmReminderBeShown()) {
				EventLog.add("Found recent monitored alarm.");
				Worker.instance.pushTask(new TmWorkerTask() {
					public boolean runProtected() {
						TmMIDlet.get().showApplication();
						showMonitorReminderAlert(getFirstMonitoredAlarmInfo());
						return true;
					}
				});
			}

			scheduleMonitorCheck();
		}
	}

	/**
	 * For example, with a timeout of 600 s and checks 300, 600 and 900 s after answering, the
	 * strict comparison first passes at the 900 s check. The reminder is also suppressed while an
	 * alarm is Assigned or Accepted, or while a monitored alarm is on screen.
	 */
	public boolean shouldMonitoredAlarmReminderBeShown() {
		AlarmInfo lai = getFirstMonitoredAlarmInfo();
		return lai != null
				&& !isHandlingIncomingAlarm()
				&& !isShowingMonitoredAlarm()
				&& (lai.timeAnswered.getTime() + (1000 * SessionHandler.get()
						.getSettings().monitorReminderTimeout) < CalendarUtil
						.getTime().getTime());
	}

	/**
	 * True only when the alarm page is visible and the alarm it holds is "Monitored".
	 */
	public boolean isShowingMonitoredAlarm() {
		return AlarmPage.get().isShown()
				&& "Monitored".equals(AlarmPage.get().getAlarm().status);
	}

	/**
	 * Reads the list through the session's handler. It returns null for an empty list or a first
	 * element that is not an AlarmInfo.
	 */
	public AlarmInfo getFirstMonitoredAlarmInfo() {
		if (AlarmHandler.get().getMonitoredAlarms().size() == 0) {
			return null;
		}
		Object aio = AlarmHandler.get().getMonitoredAlarms().firstElement();
		if (aio instanceof AlarmInfo) {
			return (AlarmInfo) aio;
		}
		return null;
	}

	/**
	 * Only "Assigned" and "Accepted" count; "Monitored", "Rejected" and "Unhandled" let a new
	 * alarm through.
	 */
	public boolean isHandlingIncomingAlarm() {
		return currentAlarm != null
				&& ("Assigned".equals(currentAlarm.status) || "Accepted"
						.equals(currentAlarm.status));
	}

	/**
	 * The Back button is created with a null command, so it carries no TmCmd.
	 */
	private void showMonitorReminderAlert(AlarmInfo ai) {
		EventLog.add("Showing monitored alarm reminder.");

		PopupWithButtons c = new PopupWithButtons();
		TextArea text = new TextArea();
		text.setText(Texts.ALERT_MONITOR_REMINDER);
		c.add(text);
		c.add(UiUtil.createButton(Texts.CMD_SHOW_ALARM,
				TmCmd.ShowMonitoredAlarmInfo));
		c.add(UiUtil.createButton(Texts.CMD_BACK, null));
		TmAlerts.alertBlocking(c);

	}

	synchronized void scheduleAlarmSoundTimerTask() {
		cancelAlarmSoundTimerTask();
		alarmSoundTimerTask = new AlarmSoundTimerTask(this);
		try {
			// The sound task fires once, 20000 ms after scheduling; handleAlarm re-arms it for
			// each new alarm.
			timer.schedule(alarmSoundTimerTask, 20000); // 20 sec
		} catch (IllegalStateException ex) {
		}
	}

	synchronized void cancelAlarmSoundTimerTask() {
		if (alarmSoundTimerTask != null) {
			alarmSoundTimerTask.cancel();
			alarmSoundTimerTask = null;
		}
	}

	synchronized void scheduleAlarmUnhandledTimerTask() {
		cancelAlarmUnhandledTimerTask();
		alarmUnhandledTimerTask = new AlarmUnhandledTimerTask(this);
		try {
			// 10 * 60 * 1000 = 600000 ms, that is, 10 minutes.
			timer.schedule(alarmUnhandledTimerTask, 10 * 60 * 1000);
		} catch (IllegalStateException ex) {
		}

	}

	synchronized void cancelAlarmUnhandledTimerTask() {
		if (alarmUnhandledTimerTask != null) {
			alarmUnhandledTimerTask.cancel();
			alarmUnhandledTimerTask = null;
		}
	}

	/**
	 * Cancels every pending timeout while leaving the Timer itself running, so tasks can be
	 * scheduled again afterwards.
	 */
	public void cancelTimerTasks() {
		cancelAlarmAssignmentFailedAlertTimerTask();
		cancelAlarmSoundTimerTask();
		cancelCallFailedAlert();
		cancelAlarmUnhandledTimerTask();
		if (monitorCheckTimerTask != null) {
			monitorCheckTimerTask.cancel();
		}
	}

	/**
	 * alarmReceived runs before the current alarm and timers change. alarmStatusChanged runs after
	 * the status is set, and its ai may be null for call events.
	 */
	public static interface AlarmObserver {
		public void alarmStatusChanged(AlarmInfo ai, String status);

		public void alarmReceived(AlarmInfo ai);
	}
}
