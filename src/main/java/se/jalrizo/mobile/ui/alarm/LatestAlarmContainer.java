/*
 * Shows a list of LatestAlarm entries as a table under an underlined heading. The constructor uses
 * a border layout, placing the table container in the centre and the label at the north, and then
 * calls populate. Each alarm adds one row: a DateTimeWidget cell, a Container holding whichever of
 * type, reason, personnel name and phone are present, and a "break" widget that ends the row.
 */
package se.jalrizo.mobile.ui.alarm;

import java.util.Enumeration;
import java.util.Vector;

import org.kalmeo.kuix.widget.Text;
import org.kalmeo.kuix.widget.Widget;

import se.jalrizo.mobile.dm800.data.LatestAlarm;
import se.jalrizo.mobile.ui.Container;
import se.jalrizo.mobile.ui.DateTimeWidget;
import se.jalrizo.mobile.ui.Texts;

public class LatestAlarmContainer extends Widget {
	Text label;
	Widget container;
	boolean showPhoneNumbersAsLinks;
	
	public LatestAlarmContainer(String label, Vector latestAlarmList) {
		super("latestalarmcontainer");
		parseAuthorStyle("layout: borderlayout");
		container = new Widget();
		container.parseAuthorStyle("layout:tablelayout; gap: 4; layout-data: bld(center)");
		add(container);
		this.label = new Text();
		this.label.setText(label);
		this.label.parseAuthorStyle("layout-data: bld(north);font-style:underlined");
		add(this.label);
		populate(latestAlarmList);
	}

	/**
	 * Clears the table first so the rows are rebuilt rather than appended. A null or empty list
	 * gives a single not-available text, and null entries are skipped.
	 */
	private void populate(Vector latestAlarmList) {
		container.removeAll();
		if (latestAlarmList == null || latestAlarmList.size() == 0) {
			Text notAvailable = new Text();
			notAvailable.setText(Texts.VALUE_NOT_AVAILABLE);
			container.add(notAvailable);
		} else {
			Enumeration e = latestAlarmList.elements();
			while (e.hasMoreElements()) {
				LatestAlarm alarm = (LatestAlarm) e.nextElement();
				if (alarm == null) {
					continue;
				}

				DateTimeWidget time = new DateTimeWidget(alarm.dateTime);
				container.add(time);
				
				Container c = new Container(true);

				// Blank or whitespace-only fields are left out, so a type of "  " adds nothing;
				// the container c is still added even when it is empty, which keeps the row shape.
				if (alarm.alarmType != null
						&& alarm.alarmType.trim().length() > 0) {
					c.add(new Text().setText(alarm.alarmType));
				}
				
				if (alarm.alarmReason != null
						&& alarm.alarmReason.trim().length() > 0) {
					c.add(new Text().setText(alarm.alarmReason));
				}
				
				if (alarm.personnel != null) {
					String name = alarm.personnel.getFullName();

					if (name.trim().length() > 0) {
						c.add(new Text().setText(name));
					}

					if (alarm.personnel.phoneNumber != null
							&& alarm.personnel.phoneNumber.length() > 0) {
						Text phoneNumber = new Text();
						phoneNumber.setText(alarm.personnel.phoneNumber);
						// The phoneLink style is applied only when the flag is true; otherwise the
						// number is plain text.
						if (showPhoneNumbersAsLinks) {
							phoneNumber.setStyleClass("phoneLink");
						}
						c.add(phoneNumber);
					}
				}
				container.add(c);
				container.add(new Widget("break"));
			}
		}
	}


}
