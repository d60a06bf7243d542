/*
 * Shows alert popups through Kuix and keeps at most one tracked popup in the static field alert.
 * Each method that assigns that field first calls hideCurrentAlert, so a new alert replaces the
 * old one. alertConfirmationWithTimeout, alertOnTop and alertError show popups without touching
 * the field, so isAlertShown does not report them. Error alerts are also written to the event log.
 */
package se.jalrizo.mobile.ui;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.widget.PopupBox;
import org.kalmeo.kuix.widget.TextArea;
import org.kalmeo.kuix.widget.Widget;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.TmCmd;

public class TmAlerts {

	/**
	 * Popup last shown by a tracking method, or null once hidden; shared by every static method
	 * here.
	 */
	static PopupBox alert;
	
	public static void hideCurrentAlert() {
		if (alert != null) {
			alert.remove();
			// Cleared so isAlertShown returns false and a second call does nothing.
			alert = null;
		}
	}
	
	public static void alertBlocking(Widget w) {
		hideCurrentAlert();
		alert = Kuix.showPopupBox("tmAlert", -1, w, -1, null, null, null, null);
	}

	public static void alertBlocking(String msg) {
		alertBlocking(msg, -1);
	}
	
	public static void alertBlocking(String msg, int duration) {
		hideCurrentAlert();
		TextArea t = new TextArea();
		t.setText(msg);
		alert = Kuix.showPopupBox("tmAlert", duration, t, -1, null, null, null, null);
	}

	public static void alertWithCancel(String msg) {
		hideCurrentAlert();
		TextArea t = new TextArea();
		t.setText(msg);
		alert = Kuix.showPopupBox("tmAlert", -1, t, -1, new String[] { Texts.CMD_CANCEL }, new int[] { 80 }, new String[] { TmCmd.Cancel }, null);
	}

	public static void alert(String msg) {
		alert(msg, -1);
	}
	
	public static void alert(String msg, int durationMs) {
		hideCurrentAlert();
		Widget w = createMsgText(msg);
		alert = Kuix.showPopupBox("tmAlert", durationMs, w, -1, new String[] { Texts.CMD_CLOSE }, new int[] { 80 }, new String[] { TmCmd.Close }, null);
	}
	
	/**
	 * Logs the error with its throwable, which may be null, then shows it through Kuix without
	 * replacing the tracked alert.
	 */
	public static void alertError(String error, Throwable throwable) {
		EventLog.addError(error, throwable);
		Kuix.alert(error, throwable);
	}

	public static void alertError(Throwable t) {
		alertError("Error", t);
	}

	public static void alertError(String error) {
		alertError(error, null);
	}
	
	public static void alertResponse(String msg) {
		Kuix.alert(msg, 32);
	}

	public static Widget createMsgText(String msg) {
		TextArea ta = new TextArea();
		ta.setStyled(true);
		ta.setText(msg);
		return ta;
	}
	
	public static void alertConfirmation(String msg, String onYes, String onNo) {
		hideCurrentAlert();
		Widget w = createMsgText(msg);
		EventLog.add("Showing confirmation dialog.");
		alert = Kuix.showPopupBox("confirmation", -1, w, -1, new String[] { Texts.CMD_YES, Texts.CMD_NO }, new int[] {
				32, 64 }, new String[] { onYes, onNo }, null);

	}

	/**
	 * Shown for 10000 ms but not stored in alert, so it neither replaces nor counts as the current
	 * alert.
	 */
	public static void alertConfirmationWithTimeout(String msg, String buttonText, String onPress) {
		Widget w = createMsgText(msg);
		Kuix.showPopupBox("confirmation", 10000, w, -1, new String[] { buttonText }, new int[] {
				 64 }, new String[] { onPress }, null);

	}

	public static boolean isAlertShown() {
		return alert != null;
	}

	public static void alertOnTop(String msg) {
		Widget w = createMsgText(msg);
		
		Kuix.showPopupBox("tmAlert", -1, w, -1, new String[] { Texts.CMD_CLOSE }, new int[] { 80 }, new String[] { TmCmd.Close }, null);
	}
}
