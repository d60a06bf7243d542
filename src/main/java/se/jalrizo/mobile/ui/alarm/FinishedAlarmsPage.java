/*
 * Lists the alarms that AlarmHandler reports as finished, supplying the inherited list page with
 * one AlarmListItem per alarm and a text to show when there are none. Only a Back command is
 * added, and every message goes to the parent handler.
 */
package se.jalrizo.mobile.ui.alarm;

import java.util.Vector;

import org.kalmeo.kuix.widget.List;
import org.kalmeo.kuix.widget.Screen;
import org.kalmeo.kuix.widget.TextArea;
import org.kalmeo.kuix.widget.Widget;

import se.jalrizo.mobile.AlarmHandler;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.dm800.data.AlarmInfo;
import se.jalrizo.mobile.ui.Texts;

public class FinishedAlarmsPage extends AbstractAlarmListPage {

	public static FinishedAlarmsPage get() {
		return TmMIDlet.get().getFinishedAlarmsPage();
	}

	public void populateScreen(Screen screen) {
		setTitle(Texts.TITLE_FINISHED_ALARMS);
		super.populateScreen(screen);
		addRightCommand(TmCmd.Back);
	}

	void populateAlarmList(List list) {
		Vector alarms = AlarmHandler.get().getFinishedAlarms();
		for (int i = 0; i < alarms.size(); i++) {
			// The cast requires every element of the finished-alarms vector to be an AlarmInfo, or
			// a ClassCastException is thrown.
			list.add(new AlarmListItem((AlarmInfo) alarms.elementAt(i)));
		}
	}

	Widget getNoAlarmsIndicator() {
		return new TextArea().setText(Texts.VALUE_NO_FINISHED_ALARMS);
	}

	/**
	 * No command of its own is handled here, so Back and all others are processed by the parent
	 * class.
	 */
	public boolean onMessage(Object identifier, Object[] arguments) {
		return super.onMessage(identifier, arguments);
	}
}
