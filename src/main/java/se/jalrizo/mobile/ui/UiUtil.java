/*
 * Static helpers build Kuix widgets for the mobile UI: phone-number text or call buttons, pop-up
 * dialog buttons that close the current alert, and styled label and value items. Phone strings are
 * split on commas, and each entry's leading digits become a call action. showPersonInfoPage wraps
 * a person record in an unplanned visit and loads it into the page from VisitPage.get().
 */
package se.jalrizo.mobile.ui;

import javax.microedition.io.ConnectionNotFoundException;

import org.kalmeo.kuix.util.Insets;
import org.kalmeo.kuix.widget.Button;
import org.kalmeo.kuix.widget.Text;
import org.kalmeo.kuix.widget.TextArea;
import org.kalmeo.kuix.widget.Widget;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.dm800.data.PersonInfo;
import se.jalrizo.mobile.dm800.data.Visit;
import se.jalrizo.mobile.ui.visit.VisitPage;
import se.jalrizo.mobile.util.StringUtil;

public class UiUtil {
	public static Widget getPhoneNumberWidget(String phoneNumber, boolean isLink) {
		Text text = new Text();
		text.setText(phoneNumber);
		if (isLink) {
			Button button = new Button();
			StringBuffer sb = new StringBuffer();
			// Collects the leading digits: spaces, slashes and hyphens are skipped and the first
			// other non-digit stops the scan, so "08-123 45/6 ext 7" gives "08123456".
			for (int i = 0; i < phoneNumber.length(); i++) {
				char c = phoneNumber.charAt(i);
				if (c == ' ' || c == '/' || c == '-')
					continue;

				try {
					String s = phoneNumber.substring(i, i + 1);
					Integer.parseInt(s);
					sb.append(s);
				} catch (NumberFormatException nex) {
					break;
				}
			}
			// With no leading digit the button gets no action or link style and only shows the
			// text.
			if (sb.length() > 0) {
				button.setOnAction(TmCmd.getActionString(TmCmd.Call, sb.toString()));
				button.setStyleClass("link");
			}
			button.add(text);
			return button;
		}
		return text;
	}

	public static Widget[] getPhoneNumberWidgets(String phoneNumberStr, boolean isLink) {
		if (phoneNumberStr == null)
			return new Widget[0];

		// Each comma-separated entry becomes one widget, in order.
		String[] pNumbers = StringUtil.split(phoneNumberStr, ',');
		Widget[] widgets = new Widget[pNumbers.length];
		for (int i = 0; i < pNumbers.length; i++) {
			widgets[i] = getPhoneNumberWidget(pNumbers[i], isLink);
		}
		return widgets;
	}

	/**
	 * Make it system's responsability to dial the number. 
	 */
	public static void call(String number) {
		try {
			// A missing handler for the tel: request is logged, not thrown to the caller.
			TmMIDlet.get().platformRequest("tel:" + number);
		} catch (ConnectionNotFoundException ex) {
			EventLog.addError("Failed dialing.", ex);
		}
	}

	/**
	 * Create a button for use in pop-up dialogs.
	 */
	public static Button createButton(String text, String onAction) {
		Button button = new Button() {
			public boolean processActionEvent() {
				// The normal action runs first, then the current alert is hidden, so pressing any
				// such button also closes its dialog.
				super.processActionEvent();
				TmAlerts.hideCurrentAlert();
				return true;
			}
			public Insets getPadding() {
				return new Insets(5, 2, 5, 2);
			}
			public Insets getMargin() {
				return new Insets(5, 2, 5, 2);
			}
		};			
		if (text != null) {
			button.add(new Text().setText(text));
		}
		if (onAction != null) {
			button.setOnAction(onAction);
		}
		return button;
	}

	public static VisitPage showPersonInfoPage(PersonInfo personInfo, String presenceVerificationMethod) {
		if (personInfo == null)
			return null;

		Visit visit = new Visit();
		visit.setPersonInfo(new PersonInfo(personInfo));
		visit.name = Texts.VALUE_UNPLANNED_VISIT;
		visit.presenceVerificationMethod = presenceVerificationMethod;
		// Only the exact method "CALBEVEL-LOCK" marks the visit unlocked; the one-argument
		// overload passes "None", so it never does.
		visit.isUnlockedByCalbevelLock = "CALBEVEL-LOCK".equals(presenceVerificationMethod);
		// The visit is set before showLoading, so the page loads this visit.
		VisitPage.get().setVisit(visit);
		VisitPage.get().showLoading();
		return VisitPage.get();
	}

	public static VisitPage showPersonInfoPage(PersonInfo pi) {
		return showPersonInfoPage(pi, "None");
	}
	
	public static TextArea newValueItem(String value, String style, String defValue) {
		TextArea item = new TextArea();
		// A null or empty value falls back to defValue.
		if (value != null && value.length() > 0) {
			item.setText(value);
		} else {
			item.setText(defValue);
		}
		if (style != null && style.length() > 0) {
			item.parseAuthorStyle(style);
		}
		return item;		
	}

	public static Text newLabelItem(String label, String style) {
		Text item = new Text();
		item.setText(label);
		if (style != null && style.length() > 0) {
			item.parseAuthorStyle(style);
		}
		return item;		
	}

}
