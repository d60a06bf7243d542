/*
 * Builds the screen where an alarm is signed with a reason, offering one radio button per entry of
 * the handler's reason list plus Sign and Back commands. On Sign, the selected button's id is
 * passed with alarmInfo to AlarmHandler.signAlarm and navigation returns past any AlarmPage. With
 * no selection, an alert asks for a reason instead. getReasonId finds the group by the id that
 * populateScreen sets, so the screen must be populated before a Sign message arrives.
 */
package se.jalrizo.mobile.ui.alarm;

import java.util.Vector;

import org.kalmeo.kuix.widget.RadioButton;
import org.kalmeo.kuix.widget.RadioGroup;
import org.kalmeo.kuix.widget.Screen;
import org.kalmeo.kuix.widget.ScrollPane;
import org.kalmeo.kuix.widget.Text;

import se.jalrizo.mobile.AlarmHandler;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.dm800.data.TesListItem;
import se.jalrizo.mobile.ui.Container;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.TmAlerts;

public class AlarmSigningPage extends AbstractAlarmPage {
	public static AlarmSigningPage get() {
		return TmMIDlet.get().getAlarmSigningPage();
	}
	
	public void populateScreen(Screen screen) {
		super.populateScreen(screen);
	
		ScrollPane sp = new ScrollPane();
		screen.add(sp);
		
		Container c  = new Container();
		sp.add(c);
		Text label = newUnderlinedLabelItem(Texts.LABEL_CHOOSE_REASON);

		c.add(label);

		RadioGroup rg = new RadioGroup();
		// getReasonId looks the group up by this exact id, so the two strings must stay identical.
		rg.setId("reason_rg");
		sp.add(rg);
		
		Vector reasons = AlarmHandler.get().getReasonList();
		
		for(int i = 0; i < reasons.size(); ++i) {
			RadioButton rb = new RadioButton();
			TesListItem reason = (TesListItem)reasons.elementAt(i);
			
			rb.add(new Text().setText(reason.itemText));
			// The button id carries the reason's itemId, which is what gets sent when signing; the
			// label and value carry the display text.
			rb.setId(reason.itemId);
			rb.setValue(reason.itemText);
			// Only the first reason gets focus, and an empty reason list leaves nothing focused.
			if(i == 0) {
				rb.requestFocus();
			}
			rg.add(rb);
		}

		addLeftCommand(TmCmd.SignAlarm);
		addRightCommand(TmCmd.Back);
	}
	
	/**
	 * Returns null when no button in the group is selected.
	 */
	private String getReasonId() {
		RadioGroup rg = (RadioGroup)screen.getWidget("reason_rg");
		RadioButton rb = rg.getSelectedRadioButton();
		if(rb != null) {
			return rb.getId();
		}
		
		return null;
	}

	public boolean onMessage(Object identifier, Object[] arguments) {
		if (TmCmd.SignAlarm.equals(identifier)) {
			String reasonId = getReasonId();
			if (reasonId != null) {
				AlarmHandler.get().signAlarm(alarmInfo, reasonId);
				// Coming from AlarmPage, skip over it: if AlarmPage's own previous page is also
				// AlarmPage, jump to the monitored list, otherwise show the page before AlarmPage.
				if (previousPage == AlarmPage.get()) {
					if (previousPage.getPreviousPage() == AlarmPage.get()) {
						MonitoredAlarmsPage.get().show();
					} else {
						previousPage.showPrevious();
					}
				} else {
					showPrevious();
				}
			} else {
				TmAlerts.alert(Texts.ALERT_CHOOSE_REASON);
			}
		} else {
			return super.onMessage(identifier, arguments);
		}
		// False is returned once this page has handled Sign, whether or not a reason was chosen.
		return false;
	}
}
