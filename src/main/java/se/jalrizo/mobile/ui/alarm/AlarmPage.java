/*
 * Builds the alarm screen from the alarmInfo held by the base page and handles the commands its
 * soft keys send. populateScreen chooses a layout by status: "Monitored" and "Completed" alarms
 * get the recent-alarm view, which is a tabbed view for DM80 alarms and a single scroll pane
 * otherwise, while every other status gets the incoming-alarm view. onMessage handles the commands
 * those views install, updating alarmInfo timestamps and service lists and passing reporting on to
 * AlarmHandler. loadAndShowAlarm is the entry point: it loads an AlarmInfo fully on a worker
 * thread, then sets it and shows the page.
 */
package se.jalrizo.mobile.ui.alarm;

import java.util.Vector;

import net.sourceforge.floggy.persistence.FloggyException;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.widget.Screen;
import org.kalmeo.kuix.widget.ScrollPane;
import org.kalmeo.kuix.widget.TabFolder;
import org.kalmeo.kuix.widget.TabItem;
import org.kalmeo.util.worker.Worker;

import se.jalrizo.mobile.AlarmHandler;
import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.dm800.data.AlarmInfo;
import se.jalrizo.mobile.dm800.data.Service;
import se.jalrizo.mobile.lock.CalbevelHandler;
import se.jalrizo.mobile.storage.AlarmInfoStorage;
import se.jalrizo.mobile.ui.Container;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.TmAlerts;
import se.jalrizo.mobile.ui.TmWorkerTask;
import se.jalrizo.mobile.ui.UiUtil;
import se.jalrizo.mobile.util.CalendarUtil;
import se.jalrizo.mobile.util.FloggyUtil;

public class AlarmPage extends AbstractAlarmPage {
	TabFolder tabFolder;
	TabItem servicesTab;
	
	boolean showPhoneNumbersAsLinks() { return true; }

	/**
	 * Returns the instance held by the MIDlet instead of building a new page.
	 */
	public static AlarmPage get() {
		return TmMIDlet.get().getAlarmPage();
	}

	public void populateScreen(Screen screen) {
		super.populateScreen(screen);
		// Only these two statuses get the recent-alarm layout; any other status, e.g. "Unhandled",
		// gets the incoming layout.
		if ("Monitored".equals(alarmInfo.status)
				|| "Completed".equals(alarmInfo.status)) {
			populateRecentAlarm();
		} else {
			populateIncomingAlarm();
		}
	}

	/**
	 * Fills one scroll pane in a fixed order: the optional message, health notes, planned visits,
	 * latest visits, then latest alarms.
	 */
	private void populateIncomingAlarm() {
		EventLog.add("Incoming Alarm");
		ScrollPane scrollPane = new ScrollPane();
		scrollPane.parseAuthorStyle("layout-data: bld(center)");
		
		// The message row is skipped when there is no message, but the health-info row below is
		// always added.
		if (alarmInfo.message != null) {
			Container c = new Container();
			c.parseAuthorStyle("layout: inlinelayout(false,left)");
			c.add(newLabelItem(Texts.LABEL_ALARM_MESSAGE));
			c.add(newValueItem(alarmInfo.message));
			scrollPane.add(c);
		}

		{
			Container c = new Container();
			c.parseAuthorStyle("layout: inlinelayout(false,left)");
			c.add(newLabelItem(Texts.LABEL_HEALTHINFO));
			c.add(newValueItem(alarmInfo.personInfo.importantNotes));
			scrollPane.add(c);
		}

		scrollPane.add(newPlannedVisitsContainer(alarmInfo.plannedVisits));
		scrollPane.add(newLatestVisitsContainer(alarmInfo.latestVisits));
		scrollPane.add(newLatestAlarmContainer(alarmInfo.latestAlarms));

		screen.add(scrollPane);

		// "Unhandled" alarms offer take or reject; any other status that reaches this method
		// offers sign or monitor.
		if (alarmInfo.status.equals("Unhandled")) {
			addLeftCommand(TmCmd.TakeAlarm);
			addRightCommand(TmCmd.RejectAlarm);
		} else {
			addLeftCommand(TmCmd.SignAlarm);
			addRightCommand(TmCmd.MonitorAlarm);
		}
	}

	private void populateRecentAlarm() {
		screen.setStyleClass("recentalarm");
		tabFolder = new TabFolder();
		tabFolder.parseAuthorStyle("layout-data: bld(center)");

		// Bluetooth device commands are added before the branch, so both recent-alarm layouts get
		// them.
		addBluetoothDeviceCommands(alarmInfo.personInfo);

		// DM80 alarms get overview, details and visits tabs; other alarms get one scroll pane with
		// the visit soft keys.
		if(alarmInfo.isDm80Alarm()) {
		EventLog.add("isDm80Alarm");
			
		screen.add(tabFolder);
		TabItem overviewTab = new TabItem();
			TabItem detailsTab = new TabItem();
		TabItem visitsTab = new TabItem();
		
		tabFolder.addTabItem(overviewTab);
			tabFolder.addTabItem(detailsTab);
		tabFolder.addTabItem(visitsTab);
		
			overviewTab.setLabel(Texts.TAB_OVERVIEW);
			detailsTab.setLabel(Texts.TAB_DETAILS);
		visitsTab.setLabel(Texts.TAB_VISITS);
		
		ScrollPane overviewContainer = new ScrollPane();
		overviewTab.add(overviewContainer);

			
			Container overview2 = new Container();
			addLabelAndValueItemToWidget(overview2, Texts.LABEL_ANSWERED, CalendarUtil.getFormattedDateTime(alarmInfo.timeAnswered));
			// The closed time is shown only once the alarm has been closed.
			if (alarmInfo.timeClosed != null) 
				addLabelAndValueItemToWidget(overview2, Texts.LABEL_CLOSED, CalendarUtil.getFormattedDateTime(alarmInfo.timeClosed));
			overviewContainer.add(overview2);
			overviewContainer.add(newLatestAlarmContainer(alarmInfo.latestAlarms));
			
			ScrollPane detailsPane = new ScrollPane();
			detailsTab.add(detailsPane);
			
			Container details2 = new Container();
			details2.parseAuthorStyle("layout: inlinelayout(false,left)");
			details2.add(newLabelItem(Texts.LABEL_HEALTHINFO));
			details2.add(newValueItem(alarmInfo.personInfo.importantNotes));
			
			detailsPane.add(details2);
			
			Container details3 = new Container();
			addLabelAndValueItemToWidget(details3, Texts.LABEL_DOORCODE, alarmInfo.personInfo.doorCode);
			addLabelAndValueItemToWidget(details3, Texts.LABEL_KEYINFO, alarmInfo.personInfo.keyInfo);
			
			detailsPane.add(details3);
			
			Container details4 = new Container();
			details4.parseAuthorStyle("layout: inlinelayout(false,left)");
			details4.add(newLabelItem(Texts.LABEL_ROUTEDESC));
			details4.add(newValueItem(alarmInfo.personInfo.routeDescription));
			
			detailsPane.add(details4);
			
			// The visits tab stays empty when both visit lists are null.
			if (alarmInfo.latestVisits != null || alarmInfo.plannedVisits != null) {
				ScrollPane visitPane = new ScrollPane();
				visitPane.add(newLatestVisitsContainer(alarmInfo.latestVisits));
				visitPane.add(newPlannedVisitsContainer(alarmInfo.plannedVisits));
				visitsTab.add(visitPane);
			}
			
			// Only monitored alarms offer signing here; completed ones get only Call and Back.
			if ("Monitored".equals(alarmInfo.status)) {
				addLeftCommand(TmCmd.SignAlarm);
				
			}

			// Call is offered only when the number has non-blank characters, so a number of "  "
			// gives no Call key.
			if (alarmInfo.personInfo.phoneNo != null && alarmInfo.personInfo.phoneNo.trim().length() > 0) { 
				addRightCommand(TmCmd.Call);
			}
			addRightCommand(TmCmd.Back);
		}
		else {
			ScrollPane scrollPane = new ScrollPane();
			scrollPane.parseAuthorStyle("layout-data: bld(center)");
			
			if (alarmInfo.message != null) {
				Container c = new Container();
				c.parseAuthorStyle("layout: inlinelayout(false,left)");
				c.add(newLabelItem(Texts.LABEL_ALARM_MESSAGE));
				c.add(newValueItem(alarmInfo.message));
				scrollPane.add(c);
			}

			{
				Container details4 = new Container();
				details4.parseAuthorStyle("layout: inlinelayout(false,left)");
				details4.add(newLabelItem(Texts.LABEL_ROUTEDESC));
				details4.add(newValueItem(alarmInfo.personInfo.routeDescription));

				scrollPane.add(details4);
			
				Container details3 = new Container();
				addLabelAndValueItemToWidget(details3, Texts.LABEL_DOORCODE,
						alarmInfo.personInfo.doorCode);
				addLabelAndValueItemToWidget(details3, Texts.LABEL_KEYINFO,
						alarmInfo.personInfo.keyInfo);

				scrollPane.add(details3);
			}

			{
				Container c = new Container();
				c.parseAuthorStyle("layout: inlinelayout(false,left)");
				c.add(newLabelItem(Texts.LABEL_HEALTHINFO));
				c.add(newValueItem(alarmInfo.personInfo.importantNotes));
				scrollPane.add(c);
			}

			screen.add(scrollPane);
			

			if ("Completed".equals(alarmInfo.status)) {
				TabItem performedTab = new TabItem();
				performedTab.setLabel(Texts.TAB_PERFORMED);
				tabFolder.addTabItem(performedTab);

				ScrollPane performedPane = new ScrollPane();
				performedTab.add(performedPane);

			}
			
			// Soft keys follow the visit lifecycle: not started gives StartVisit and Back, started
			// but not closed gives only EndVisit, and closed gives only Back.
			if (!alarmInfo.isVisitStarted()) {
				addLeftCommand(TmCmd.StartVisit);
				addRightCommand(TmCmd.Back);
			}
			else if (alarmInfo.timeClosed == null)
				addLeftCommand(TmCmd.EndVisit);
			else 
				addRightCommand(TmCmd.Back);
			
		}
	}

	/**
	 * Clears every soft key when a visit starts, so only EndVisit and, where the platform supports
	 * minimizing, HideApplication remain.
	 */
	private void setUiAsVisitStarted() {
		removeAllCommands();
		addLeftCommand(TmCmd.EndVisit);
		if (TmMIDlet.get().isMinimizeSupported()) {
			addRightCommand(TmCmd.HideApplication);
		}
	}

	/**
	 * Handled commands return false; unknown identifiers are passed to the base page and its
	 * result is returned.
	 */
	public boolean onMessage(Object identifier, Object[] arguments) {
		if (TmCmd.SignAlarm.equals(identifier)) {
			AlarmSigningPage.get().setAlarmInfo(alarmInfo);
			AlarmSigningPage.get().show();
		} else if (TmCmd.StartVisit.equals(identifier)) {
			// The start time is stored before reporting (code 1) because EndVisit later measures
			// the visit length from it.
			alarmInfo.timeVisitStarted = CalendarUtil.getTime();
			setUiAsVisitStarted();
			AlarmHandler.get().reportVisit(alarmInfo, 1);
		} else if (TmCmd.EndVisit.equals(identifier)) {
			// Ask for confirmation when ending a visit less than 30 seconds after it started
			if (arguments.length == 0 && (CalendarUtil.getTime().getTime() - alarmInfo.timeVisitStarted.getTime()) / 1000 < 30) {
				// Elapsed seconds use integer division, so 29 999 ms gives 29 and prompts, while
				// 30 000 ms gives 30 and closes at once. The confirm action carries a "Confirmed"
				// argument, so the resent EndVisit has non-empty arguments and skips this check.
				TmAlerts.alertConfirmation(
						Texts.ALERT_ENDVISIT_CONFIRMATION,
						TmCmd.getActionString(TmCmd.EndVisit, "Confirmed"),
						null);
			}

			else {
			// The close time is set before reporting (code 3), and then the monitored-alarms page
			// is shown in its loading state.
			alarmInfo.timeClosed = CalendarUtil.getTime();
				AlarmHandler.get().reportVisit(alarmInfo, 3);
			MonitoredAlarmsPage.get().showLoading();
			}
		} else if (TmCmd.SelectItem.equals(identifier)) {
			if (arguments != null && arguments.length > 0) {
				// The lookup uses a new Service with only its id set as the key, so it finds an
				// entry only if Service equality compares ids.
				String selectedGuid = arguments[0].toString();
				Vector otherServices = alarmInfo.serviceList;
				Service s = new Service();
				s.id = selectedGuid;
				int index;
				// An id that is not in serviceList returns false and leaves performedServices
				// unchanged.
				if ((index = otherServices.indexOf(s)) == -1) 
					return false;
				// The matched entry's data is copied into s through copy, and s is what gets added
				// to performedServices.
				s.copy((Service)otherServices.elementAt(index));
				alarmInfo.performedServices.addElement(s);
			}
		} else if (TmCmd.UnselectItem.equals(identifier)) {
			if (arguments != null && arguments.length > 0) {
				String unselectedGuid = arguments[0].toString();
				Service s = new Service();
				s.id = unselectedGuid;
				
				int index;
				if ((index = alarmInfo.performedServices.indexOf(s)) == -1) 
					return false;
				// The probe is replaced by the stored element, so the persistent record that is
				// deleted is the stored one; it is then removed from the vector at the same index.
				s = (Service)alarmInfo.performedServices.elementAt(index);
				FloggyUtil.deletePersistable(s);
				alarmInfo.performedServices.removeElementAt(index);
			}
		} else if (TmCmd.UnlockDoor.equals(identifier)) {
			TmAlerts.alert(Texts.ALERT_UNLOCKING, 10000);
			CalbevelHandler.get().unlock(alarmInfo.personInfo.getKey());
		}
		else if (TmCmd.LockDoor.equals(identifier)) {
			TmAlerts.alert(Texts.ALERT_LOCKING, 10000);
			CalbevelHandler.get().lock(alarmInfo.personInfo.getKey());
		}
		
		else if (TmCmd.RejectAlarm.equals(identifier)) {
			AlarmHandler.get().rejectCurrentAlarm();
			showPrevious();
		} else if (TmCmd.TakeAlarm.equals(identifier)) {
			AlarmHandler.get().takeCurrentAlarm();
		} else if (TmCmd.MonitorAlarm.equals(identifier)) {
			showPrevious();
		} else if (TmCmd.Call.equals(identifier)) {
			// The number comes first from the argument, for example a tapped phone link, then from
			// the person's phone number; if neither exists an alert is shown.
			if (arguments != null && arguments.length > 0) {
				String phoneNumber = arguments[0].toString();
				UiUtil.call(phoneNumber);
			} else if ((alarmInfo.personInfo.phoneNo != null
					&& alarmInfo.personInfo.phoneNo.length() > 0)) {
				UiUtil.call(alarmInfo.personInfo.phoneNo);
			} else {
				TmAlerts.alert(Texts.ALERT_MISSING_PHONE_NUMBER);
			}
		} else if (TmCmd.CallFinishedCorrectly.equals(identifier)) {
			AlarmHandler.get().finishCurrentAlarm();
		} else if (TmCmd.CallFailed.equals(identifier)) {
				AlarmHandler.get().notifyCentralCallFailed();
		} else {
			return super.onMessage(identifier, arguments);
		}
		return false;
	}

	/**
	 * Drops the tab references and cancels AlarmHandler's timer tasks when the page leaves the
	 * screen.
	 */
	public void onRemoved() {
		tabFolder = null;
		servicesTab = null;
		super.onRemoved();
		AlarmHandler.get().cancelTimerTasks();
	}

	public void loadAndShowAlarm(final AlarmInfo ai) {
		// The blocking alert is shown and the canvas revalidated before the worker task is queued,
		// so the loading message appears while the data loads.
		TmAlerts.alertBlocking(Texts.ALERT_LOADING_DATA);
		Kuix.getCanvas().revalidateAsSoonAsPossible();
		Worker.instance.pushTask(new TmWorkerTask() {
			public boolean runProtected() {
				if (ai != null) {
					if (!ai.isFullyLoaded()) {
						try {
							ai.loadFully();
						} catch (FloggyException ex) {
							AlarmInfoStorage.get().deleteAlarmInfo(ai);
							AlarmHandler.get().getMonitoredAlarms()
									.removeElement(ai);
							TmAlerts.hideCurrentAlert();
							return true;
						}
					}
					setAlarmInfo(ai);
					show(true);
				} else {
					TmAlerts.hideCurrentAlert();
				}
				return true;
			}
		});
	}
}
