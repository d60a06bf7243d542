/*
 * Base for tag sources; handleTagDetection is the shared response to a detected UID and does
 * nothing when no one is logged in. If the visit shown on the visit page belongs to the tag's
 * person and is running, that visit is ended. Otherwise it looks up the person by RFID and builds
 * a popup with buttons for up to two planned visits, an unplanned visit and back, then shows it
 * blocking through the worker queue. Subclasses supply the verification method string that is
 * embedded in the visit commands.
 */
package se.jalrizo.mobile.tag;

import java.util.Vector;

import org.kalmeo.kuix.widget.TextArea;
import org.kalmeo.kuix.widget.Widget;
import org.kalmeo.util.worker.Worker;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.SessionHandler;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.VisitHandler;
import se.jalrizo.mobile.dm800.data.PersonInfo;
import se.jalrizo.mobile.dm800.data.Visit;
import se.jalrizo.mobile.ui.PopupWithButtons;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.TmAlerts;
import se.jalrizo.mobile.ui.TmWorkerTask;
import se.jalrizo.mobile.ui.UiUtil;
import se.jalrizo.mobile.ui.visit.VisitPage;
import se.jalrizo.mobile.util.CalendarUtil;
import se.jalrizo.mobile.util.StringUtil;

public abstract class TagHandler {
	
	/**
	 * Set by handleTagDetection before the login check and also written by the NFC listener.
	 */
	protected String lastDetectedUid;
	
	public abstract boolean requiresSearch();
	public abstract void searchForTags();
	
	public void handleTagDetection(String tagUid) {
		EventLog.add("Handling Tag: "+tagUid);
		lastDetectedUid = tagUid;
		if (!SessionHandler.get().isLoggedIn()) return;
		
		Visit shownVisit = VisitPage.get().getVisit();
		if (shownVisit!=null) {
			// A tag matches a visit when it equals the rfid of that visit's person.
			if (tagUid.equals(shownVisit.pInfo.rfid)) {
				if (shownVisit.isStarted() && !shownVisit.isFinished()) {
					EventLog.add("A matching visit is already started. Ending the visit.");
					// The page is brought forward if hidden, and then the visit is ended from the
					// worker queue.
					if (!(VisitPage.get().isShown())) {
						VisitPage.get().show();
					}
					Worker.instance.pushTask(new TmWorkerTask() {
						public boolean runProtected() {
							VisitPage.get().endVisit(false);
							return true;
						}
					});
					// Returning here means no popup is built for a tag that ends a running visit.
					return;
				}
			}
		}

		EventLog.add("Searching for PersonInfo with tag...");
		// The lookup uses lastDetectedUid, which was set to tagUid above.
		PersonInfo pInfo = VisitHandler.get().findPersonInfoByRFID(lastDetectedUid);
		
		final Widget c = new PopupWithButtons();
		
		if(pInfo != null){
			TextArea t = new TextArea();
			// A known person is shown by name; an unknown tag shows its raw UID.
			t.setText(Texts.ALERT_KNOWN_NFC_TAG_DETECTED_1 + ' ' +pInfo.getName() + ' ' + Texts.ALERT_NFC_TAG_DETECTED_2);
			c.add(t);
		}else{
			TextArea t = new TextArea();
			t.setText(Texts.ALERT_UNKNOWN_NFC_TAG_DETECTED_1 + ' ' + tagUid + ' ' + Texts.ALERT_NFC_TAG_DETECTED_2);
			c.add(t);
		}
		
		// This stays true only when no person matched, and then the unplanned button carries no
		// keys.
		boolean showUnplanned = true;
		
		if (pInfo != null) {
			EventLog.add("Found PersonInfo with tag.");
			Vector plannedVisits = VisitHandler.get().findPlannedVisitsByPersonInfo(pInfo);
			// Only the first two planned visits get buttons; with three, elements 0 and 1 are
			// shown and the third is not.
			if (plannedVisits.size() > 0) {
				EventLog.add("Found a planned visit.");
				Visit v = (Visit)plannedVisits.elementAt(0);
				
				// The action carries the visit key and the source's method, such as "RFID" for NFC
				// or "STT-BT-TAG" for Bluetooth.
				final Widget visitButton = UiUtil.createButton(getVisitButtonName(v), TmCmd.getActionString(TmCmd.StartVisit, new String[] {v.getKey(), getPresenceVerificationMethod()}));
				c.add(visitButton);
			} else {
				EventLog.add("Didn't find any planned visits.");
			}
			if (plannedVisits.size() > 1) {
				EventLog.add("Found more than one visit.");
				Visit v = (Visit)plannedVisits.elementAt(1);
				
				final Widget visitButton = UiUtil.createButton(getVisitButtonName(v), TmCmd.getActionString(TmCmd.StartVisit, new String[] {v.getKey(), getPresenceVerificationMethod()}));
				c.add(visitButton);
			} 
			// This unplanned visit is bound to the found person's key.
			final Widget unplannedButton = UiUtil.createButton(Texts.CMD_NEW_UNPLANNED_VISIT,TmCmd.getActionString(TmCmd.NewUnplannedVisit,new String[]{pInfo.getKey(),getPresenceVerificationMethod()}));
			c.add(unplannedButton);
			showUnplanned = false;
		} else {
			EventLog.add("Didn't find any matching PersonInfo.");
		}

		if (showUnplanned) {
			final Widget unplannedButton = UiUtil.createButton(Texts.CMD_NEW_UNPLANNED_VISIT,TmCmd.NewUnplannedVisit);
			c.add(unplannedButton);
		}

		final Widget backButton = UiUtil.createButton(Texts.CMD_BACK,TmCmd.Close);
		
		c.add(backButton);
					
		// The popup is shown from the worker queue rather than from the detecting thread.
		Worker.instance.pushTask(new TmWorkerTask() {
			public boolean runProtected() {
				TmAlerts.alertBlocking(c );
				return true;
			}
		});
	}

	protected abstract String getPresenceVerificationMethod();
	
	/**
	 * Builds the formatted start time, a space and the visit name, then passes the result through
	 * StringUtil.limit with 20.
	 */
	protected String getVisitButtonName(Visit v) {
		StringBuffer sb = new StringBuffer(CalendarUtil.getFormattedTime(v.getStartTime()));
		sb.append(" ");
		sb.append(v.getName());
		return StringUtil.limit(sb.toString(), 20);
	}
	
	/*
	 * The following method is used for faking by returning UID of the first planned visit the caregiver has. 
	 */
	protected String getFirstPlannedVisitTagUid() {
		// Returns the rfid of the first Visit entry whose person has one, skipping other elements,
		// or null if there is none.
		Vector plannedList = VisitHandler.get().getPlannedVisits();
		for (int i = 0; i < plannedList.size(); i++) {
			Object o = plannedList.elementAt(i);
			if (o instanceof Visit) {
				Visit v = (Visit)o;
				if ((v.pInfo != null) && (v.pInfo.rfid != null)) {
					return v.pInfo.rfid;
				} 
			} 
		}
		return null;
	}	
}
