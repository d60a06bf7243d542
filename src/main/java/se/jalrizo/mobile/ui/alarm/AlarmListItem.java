/*
 * Renders one alarm as a list row with its registration time, bold name and, when present, type
 * description. The row's id is the alarm number, which AbstractAlarmListPage uses both for the
 * focus message sent here and to find the row again.
 */
package se.jalrizo.mobile.ui.alarm;

import org.kalmeo.kuix.widget.ListItem;
import org.kalmeo.kuix.widget.Text;

import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.dm800.data.AlarmInfo;
import se.jalrizo.mobile.ui.Container;
import se.jalrizo.mobile.ui.DateTimeWidget;

public class AlarmListItem extends ListItem {
	public AlarmInfo alarmInfo;

	public AlarmListItem(AlarmInfo alarmInfo) {
		setStyleClass("timed");
		this.alarmInfo = alarmInfo;
		// A started visit whose status is not "Completed" is restyled as an exception; every other
		// alarm keeps the timed style.
		if (alarmInfo.isVisitStarted() && !"Completed".equals(alarmInfo.status)) {
			setStyleClass("exception");
		}
		this.setId(alarmInfo.alarmNr);

		DateTimeWidget time = new DateTimeWidget(alarmInfo.timeRegistered);
		Container info = new Container(true);
		Text alarmName = (Text)new Text().setText(alarmInfo.getName());
		alarmName.parseAuthorStyle("font-style: bold;");
		info.add(alarmName);
		if (alarmInfo.alarmTypeDescription != null && alarmInfo.alarmTypeDescription.length() > 0) {
			info.add(new Text().setText(alarmInfo.alarmTypeDescription));
		}
		this.add(time);
		this.add(info);
		this.setOnFocus(TmCmd.getActionString("AlarmListItemFocus", alarmInfo.alarmNr));		
	}
}
