/*
 * Shows the details of one alarm under a header with the patient's name, address, postal line and
 * phone numbers, or just the alarm code when the person has no name. setAlarmInfo must run before
 * populateScreen, which reads the stored alarm. Subclasses choose through showPhoneNumbersAsLinks
 * whether numbers become links, and the factory methods pass that choice and the label texts on to
 * the visit and alarm history containers.
 */
package se.jalrizo.mobile.ui.alarm;

import java.util.Vector;

import org.kalmeo.kuix.widget.Screen;
import org.kalmeo.kuix.widget.Text;
import org.kalmeo.kuix.widget.Widget;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.dm800.data.AlarmInfo;
import se.jalrizo.mobile.dm800.data.PersonInfo;
import se.jalrizo.mobile.ui.AbstractBasePage;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.UiUtil;

public abstract class AbstractAlarmPage extends AbstractBasePage {

	boolean showPhoneNumbersAsLinks() {
		return false;
	}

	AlarmInfo alarmInfo;

	public AlarmInfo getAlarm() {
		return alarmInfo;
	}

	public void setAlarmInfo(AlarmInfo alarmInfo) {
		this.alarmInfo = alarmInfo;
		// An alarm with a service list gets an empty performed-services vector, so that vector is
		// non-null whenever a service list exists.
		if (alarmInfo.serviceList != null && alarmInfo.performedServices == null) {
			alarmInfo.performedServices = new Vector();
		}
	}

	public void populateScreen(Screen screen) {
		setTitle(alarmInfo.alarmTypeDescription);
		EventLog.add("AbstractAlarmPage");
		screen.parseAuthorStyle("layout: borderlayout");
		Widget container = new Widget("patientcontainer");
		container.parseAuthorStyle("layout-data: bld(north);layout: inlinelayout(false,left)");
		String name = alarmInfo.personInfo.getName();
		if (name.length() > 0) {
			PersonInfo pInfo = alarmInfo.personInfo;
			// On small displays a null style keeps the default font size.
			container.add(newLabelItem(name, isSmallDisplay() ? null : "font-size:large;"));
			container.add(newValueItem(pInfo.address));
			StringBuffer sb = new StringBuffer();
			// Example: zip "12345" and city "Town" give "12345 Town"; with only a city it is just
			// "Town"; with neither, an empty value line is added.
			if (pInfo.zipCode != null) {
				sb.append(pInfo.zipCode);
				sb.append(' ');
			}
			if (pInfo.city != null) {
				sb.append(pInfo.city);
			}
			container.add(newValueItem(sb.toString()));
			Widget[] pNumWidgets = UiUtil.getPhoneNumberWidgets(pInfo.phoneNo, showPhoneNumbersAsLinks());
			for (int i = 0; i < pNumWidgets.length; i++) {
				container.add(pNumWidgets[i]);
			}
		} else {
			container.add(newValueItem(alarmInfo.alarmCode));
		}
		screen.add(container);
	}

	VisitContainer newLatestVisitsContainer(Vector visitList) {
		return new VisitContainer(showPhoneNumbersAsLinks(), Texts.LABEL_LATESTVISITS, visitList);
	}

	VisitContainer newPlannedVisitsContainer(Vector visitList) {
		return new VisitContainer(showPhoneNumbersAsLinks(), Texts.LABEL_PLANNEDVISITS, visitList);
	}

	LatestAlarmContainer newLatestAlarmContainer(Vector latestAlarmList) {
		return new LatestAlarmContainer(Texts.LABEL_LATESTALARMS, latestAlarmList); 
	}

	protected Text newLabelItem(String label) {
		// Compares references, not contents: only the constant instances themselves get the plain
		// label, and any other string is underlined.
		if (Texts.LABEL_REGISTERED == label || Texts.LABEL_ANSWERED == label || Texts.LABEL_CLOSED == label) {
			return super.newLabelItem(label);	
		} else {
			return super.newLabelItem(label, "font-style: underlined");					
		}
	}
}
