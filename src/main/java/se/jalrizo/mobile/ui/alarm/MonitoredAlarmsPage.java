/*
 * Provides the monitored-alarms list page, the page signing returns to, filling the inherited list
 * with AlarmHandler's monitored alarms. Its right-side commands depend on runtime state: Hide only
 * when minimizing is supported, Planned Visits only in action mode, Person Info only when that
 * list is non-empty. onMessage opens the other pages and runs a two-step logout. A Logout message
 * raises a confirmation whose confirm command comes back here as ReallyLogout.
 */
package se.jalrizo.mobile.ui.alarm;

import java.util.Vector;

import org.kalmeo.kuix.widget.List;
import org.kalmeo.kuix.widget.Screen;
import org.kalmeo.kuix.widget.TextArea;
import org.kalmeo.kuix.widget.Widget;

import se.jalrizo.mobile.AlarmHandler;
import se.jalrizo.mobile.SessionHandler;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.VisitHandler;
import se.jalrizo.mobile.dm800.data.AlarmInfo;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.TmAlerts;
import se.jalrizo.mobile.ui.visit.PersonInfoListPage;
import se.jalrizo.mobile.ui.visit.PlannedVisitsPage;

public class MonitoredAlarmsPage extends AbstractAlarmListPage {

	public static MonitoredAlarmsPage get() {
		return TmMIDlet.get().getMonitoredAlarmsPage();
	}

	public void populateScreen(Screen screen) {
		setTitle(Texts.TITLE_MONITORED_ALARMS);
		super.populateScreen(screen);

		if (TmMIDlet.get().isMinimizeSupported()) {
			addRightCommand(TmCmd.HideApplication);
		}
		if (SessionHandler.get().getSettings().isActionMode()) {
			addRightCommand(TmCmd.ShowPlannedVisits);
		}
		
		// The Bluetooth search commands come from the parent class and sit between the optional
		// commands and the fixed ones.
		addBluetoothSearchCommands();
		
		if (!VisitHandler.get().getPersonInfoList().isEmpty()) {
			addRightCommand(TmCmd.ShowPersonInfoList);
		}
		addRightCommand(TmCmd.ShowCallPage);
		addRightCommand(TmCmd.ShowFinishedAlarms);
		addRightCommand(TmCmd.Logout);
	}

	void populateAlarmList(List list) {
		Vector alarms = AlarmHandler.get().getMonitoredAlarms();
		for (int i = 0; i < alarms.size(); i++) {
			list.add(new AlarmListItem((AlarmInfo) alarms.elementAt(i)));
		}
	}

	Widget getNoAlarmsIndicator() {
		return new TextArea().setText(Texts.VALUE_NO_MONITORED_ALARMS);
	}

	public boolean onMessage(Object identifier, Object[] arguments) {
		// Logout only asks for confirmation; the actual logout waits for the ReallyLogout message
		// sent when the user confirms.
		if (TmCmd.Logout.equals(identifier)) {
			TmAlerts.alertConfirmation(Texts.ALERT_LOGOUT_CONFIRMATION,
					TmCmd.ReallyLogout, null);
		} else if (TmCmd.ReallyLogout.equals(identifier)) {
			// The screen is disposed before the session is logged out.
			disposeScreen();
			SessionHandler.get().logoutUser();
		} else if (TmCmd.ShowAbout.equals(identifier)) {
			TmMIDlet.get().ShowAboutAlert();
		} else if (TmCmd.ShowFinishedAlarms.equals(identifier)) {
			FinishedAlarmsPage.get().show();
		} else if (TmCmd.ShowPersonInfoList.equals(identifier)) {
			// The person info page is shown through its loading step, not shown directly as the
			// other pages are.
			PersonInfoListPage.get().showLoading();
		} else if	(TmCmd.ShowPlannedVisits.equals(identifier)) {
			PlannedVisitsPage.get().show();
		} else {
			return super.onMessage(identifier, arguments);
		}
		// False is returned for every command handled here; only unmatched ones return the
		// parent's result.
		return false;
	}
}
