/*
 * Renders one visit as a list row: a date-time widget for its start time, then a container with
 * the person's name, the visit name if present, and the key info when the setting allows it.
 */
package se.jalrizo.mobile.ui.visit;

import org.kalmeo.kuix.widget.ListItem;
import org.kalmeo.kuix.widget.Text;
import org.kalmeo.kuix.widget.TextArea;

import se.jalrizo.mobile.SessionHandler;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.dm800.data.Visit;
import se.jalrizo.mobile.ui.Container;
import se.jalrizo.mobile.ui.DateTimeWidget;
import se.jalrizo.mobile.ui.Texts;

/**
 * List item representing a visit
 */
public class VisitListItem extends ListItem {
	public Visit visit;

	public VisitListItem(Visit visit) {
		setId(visit.getKey());
		this.visit = visit;
		// The exception style marks a finished visit that has an exception, and a visit that was
		// started but not finished.
		if ((visit.isFinished() && visit.hasException()) || (visit.isStarted() && !visit.isFinished())) {
			setStyleClass("exception");
		}
		Container infoContainer = new Container(true);
		Text name = new Text();
		name.parseAuthorStyle("font-style: bold;");
		infoContainer.add(name);
		// A missing person name shows the not-available text so the bold line is never empty.
		String nameStr = visit.getPersonName();
		if (nameStr != null) {
			name.setText(nameStr);
		} else {
			name.setText(Texts.VALUE_NOT_AVAILABLE);
		}

		String visitName = visit.getName();
		if (visitName != null && visitName.length() > 0) {
			TextArea visitNameText = new TextArea();
			visitNameText.setText(visit.getName());
			infoContainer.add(visitNameText);
		}
		String keyNumber = visit.getKeyInfo();
		if (SessionHandler.get().getSettings().showKeyNoInVisitList && keyNumber != null && keyNumber.length() > 0) {
			TextArea keyText = new TextArea();
			keyText.setText(Texts.LABEL_KEYINFO + " " + keyNumber);
			infoContainer.add(keyText);
		}
		// The focus action string carries the visit key, the same value used as this item's id.
		setOnFocus(TmCmd.getActionString("VisitListItemFocus", visit.getKey()));
		add(new DateTimeWidget(visit.getStartTime()));
		add(infoContainer);
	}
}
