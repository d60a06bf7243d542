/*
 * Lets the user give a reason why a visit was cancelled or missed, then files the visit as
 * finished. setVisit must be called before populateScreen, which reads the visit for the title and
 * header and builds two tabs, each holding a radio group of reasons from VisitHandler. On the
 * report command, onMessage takes the selected reason from the visible tab and stores it on the
 * visit. It then reports and stores the visit through VisitHandler and shows the planned visits
 * page loading.
 */
package se.jalrizo.mobile.ui.visit;

import java.util.Vector;

import org.kalmeo.kuix.widget.RadioButton;
import org.kalmeo.kuix.widget.RadioGroup;
import org.kalmeo.kuix.widget.Screen;
import org.kalmeo.kuix.widget.ScrollPane;
import org.kalmeo.kuix.widget.TabFolder;
import org.kalmeo.kuix.widget.TabItem;
import org.kalmeo.kuix.widget.Text;
import org.kalmeo.kuix.widget.Widget;

import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.VisitHandler;
import se.jalrizo.mobile.dm800.data.TesListItem;
import se.jalrizo.mobile.dm800.data.Visit;
import se.jalrizo.mobile.ui.AbstractBasePage;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.TmAlerts;
import se.jalrizo.mobile.util.CalendarUtil;

public class VisitExceptionPage extends AbstractBasePage {
	Visit visit;
	TabFolder tabFolder;
	TabItem ceTab;
	TabItem meTab;

	public static VisitExceptionPage get() {
		return TmMIDlet.get().getVisitExceptionPage();
	}

	public void setVisit(Visit visit) {
		this.visit = visit;
	}

	protected void populateScreen(Screen screen) {
		String name = visit.pInfo.getName();
		if (name == null)
			setTitle(Texts.TITLE_VISIT_EXCEPTION);
		else
			setTitle(name);

		screen.parseAuthorStyle("layout: borderlayout");
		Widget c = new Widget("patientcontainer");
		c.parseAuthorStyle("layout-data: bld(north);layout: inlinelayout(false,left)");
		// The header line, the time span followed by the visit name, is added only when the visit
		// has a start time; otherwise the north container stays empty.
		if (visit.startTime != null) {
			StringBuffer sb = new StringBuffer(visit.getTimeSpan());
			sb.append(' ');
			sb.append(visit.name);
			c.add(newValueItem(sb.toString()));
		}
		screen.add(c);

		tabFolder = new TabFolder();
		tabFolder.parseAuthorStyle("layout-data: bld(center)");
		screen.add(tabFolder);
		{
			ceTab = new TabItem();
			ceTab.setLabel(Texts.TAB_CANCELED_EXCEPTIONS);
			tabFolder.addTabItem(ceTab);
			RadioGroup ceRg = getRadioGroup(VisitHandler.get().getVisitExceptionCancel(), "cancel_ex_rg");
			ScrollPane cePane = new ScrollPane();
			ceTab.add(cePane);
			cePane.add(ceRg);
		}
		{
			meTab = new TabItem();
			meTab.setLabel(Texts.TAB_MISSED_REASONS);
			tabFolder.addTabItem(meTab);
			RadioGroup meRg = getRadioGroup(VisitHandler.get().getVisitExceptionMissed(), "missed_ex_rg");
			ScrollPane mePane = new ScrollPane();
			mePane.setUseMarkers(false);
			meTab.add(mePane);
			mePane.add(meRg);
		}

		addLeftCommand(TmCmd.ReportException);
		addRightCommand(TmCmd.Back);
	}

	/**
	 * Adds one radio button per reason and uses the reason's itemId as both id and value, so the
	 * id read back is the itemId. The first button gets focus, and an empty vector gives an empty
	 * group.
	 */
	private RadioGroup getRadioGroup(Vector v, String id) {
		RadioGroup rg = new RadioGroup();
		rg.setId(id);
		for (int i = 0; i < v.size(); i++) {
			RadioButton rb = new RadioButton();
			rg.add(rb);
			TesListItem reason = (TesListItem) v.elementAt(i);
			rb.add(new Text().setText(reason.itemText));
			rb.setId(reason.itemId);
			rb.setValue(reason.itemId);
			if (i == 0)
				rb.requestFocus();
		}
		return rg;
	}

	/**
	 * Looks the group up on the screen by the id given in getRadioGroup. Returns null if the group
	 * is absent or nothing is selected, which onMessage treats as no reason chosen.
	 */
	private String getReasonId(String rgId) {
		RadioGroup rg = (RadioGroup) screen.getWidget(rgId);
		if (rg == null)
			return null;
		RadioButton rb = rg.getSelectedRadioButton();
		if (rb != null)
			return rb.getId();
		return null;
	}

	public boolean onMessage(Object identifier, Object[] arguments) {
		if (TmCmd.ReportException.equals(identifier)) {
			// Check which tab...
			visit.exceptionGuid = tabFolder.getCurrentTabItem() == ceTab ? getReasonId("cancel_ex_rg") : getReasonId("missed_ex_rg");
			if (visit.exceptionGuid == null) {
				TmAlerts.alert(Texts.ALERT_CHOOSE_REASON);
				return false;
			}

			// Store visit
			if (visit.started) {
				visit.endTime = CalendarUtil.getTime();
				VisitHandler.get().reportVisit(visit, 2);
				VisitHandler.get().reportVisit(visit, 3);
			} else {
				if (visit.hasException())
					VisitHandler.get().reportVisit(visit, 3);
				visit.performedServices.removeAllElements();
			}
			VisitHandler.get().storeFinishedVisit(visit);
			PlannedVisitsPage.get().showLoading();
			return false;
		}
		return super.onMessage(identifier, arguments);
	}
}
