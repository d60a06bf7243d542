/*
 * Builds the settings form (primary and secondary server address, own phone number, license key),
 * fills it from stored settings and writes it back on save. Saving stores the settings and then
 * passes the stored addresses to Dm80Handler. If CalbevelHandler is not yet registered and a key
 * was typed, a 16-character key starts registration and any other length shows an alert and keeps
 * the page open. A right-key shortcut fills the focused address or phone field with preset values.
 * As on the login page, fields are looked up by id and created only when missing.
 */
package se.jalrizo.mobile.ui;

import org.kalmeo.kuix.widget.Screen;
import org.kalmeo.kuix.widget.TextArea;
import org.kalmeo.kuix.widget.TextField;
import org.kalmeo.kuix.widget.TextWidget;

import se.jalrizo.mobile.Dm80Handler;
import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.data.StoredSettings;
import se.jalrizo.mobile.lock.CalbevelHandler;
import se.jalrizo.mobile.storage.SettingsStorage;

public class SettingsPage extends AbstractBasePage {
	public static SettingsPage get() {
		return TmMIDlet.get().getSettingsPage();
	}

	public void populateScreen(Screen screen) {
		screen.setStyleClass("settings");
		setTitle(Texts.TITLE_SETTINGS);

		Container body = new Container();

		TextArea serverLabel = new TextArea();
		serverLabel.setText(Texts.LABEL_SERVER_ADDRESS);
		body.add(serverLabel);
		body.add(getServerAddressTextField());
		body.add(getServer2AddressTextField());
		
		TextArea phoneLabel = new TextArea();
		phoneLabel.setText(Texts.LABEL_MY_PHONENUMBER);
		phoneLabel.setStyled(true);
		body.add(phoneLabel);
		body.add(getPhoneNumberTextField());
		
		TextArea licenseKeyLabel = new TextArea();
		licenseKeyLabel.setText(Texts.LABEL_CALBEVEL_LICENSE_KEY);
		licenseKeyLabel.setStyled(true);
		body.add(licenseKeyLabel);
		// Once registered, the field shows a registered text and is disabled, so no new key can be
		// entered.
		TextField licenseKeyField = getLicenseKeyTextField();
		if (CalbevelHandler.get().isRegistered()) {
			licenseKeyField.setText(Texts.VALUE_REGISTERED);
			licenseKeyField.setEnabled(false);
		}
		body.add(licenseKeyField);
		
		screen.add(body);

		addLeftCommand(TmCmd.SaveSettings);

		addRightCommand(TmCmd.Back);

		// Populate the text fields with existing values...
		try {
			// A failure while reading stored settings is logged and the form is still shown, with
			// whichever fields were set before the exception.
			StoredSettings settings = SettingsStorage.get().getStoredSettings();

			getPhoneNumberTextField().setText(settings.getPhoneNumber());
			getServerAddressTextField().setText(settings.getServerAddress());
			getServer2AddressTextField().setText(settings.getServer2Address());
		}
		catch (Exception ex) {
			EventLog.addError("Failed to populate settings form.", ex);
		}

		// The right key on this screen sends SetSvepDefaults to onMessage.
		screen.setShortcuts("right=" + TmCmd.SetSvepDefaults, (byte) 12);
	}

	/**
	 * No maximum size is set here; the length is checked as exactly 16 when saving.
	 */
	private TextField getLicenseKeyTextField() {
		TextField item = (TextField) screen.getWidget("phonirolickey_tf");
		if (item == null) {
			item = new TextField();
			// Non-predictive phone number input
			item.setConstraints(524291);
			item.setId("phonirolickey_tf");
		}
		return item;
	}
	
	private TextField getPhoneNumberTextField() {
		TextField item = (TextField) screen.getWidget("phone_tf");
		if (item == null) {
			item = new TextField();
			item.setConstraints(524291);
			item.setId("phone_tf");
		}
		return item;
	}
	
	private TextField getServerAddressTextField() {
		TextField item = (TextField) screen.getWidget("srv_tf");
		if (item == null) {
			item = new TextField();
			// Non-predictive input
			item.setConstraints(524288);
			item.setMaxSize(32);
			item.setId("srv_tf");
		}
		return item;
	}

	private TextField getServer2AddressTextField() {
		TextField item = (TextField) screen.getWidget("srv2_tf");
		if (item == null) {
			item = new TextField();
			item.setConstraints(524288);
			item.setMaxSize(32);
			item.setId("srv2_tf");
		}
		return item;
	}

	public String getPhoneNumber() {
		return getPhoneNumberTextField().getText();
	}
	
	public String getServerAddress() {
		return getServerAddressTextField().getText();
	}

	public String getServer2Address() {
		return getServer2AddressTextField().getText();
	}

	/**
	 * Reads the current stored settings, overwrites addresses and phone number from the fields and
	 * writes them back. Dm80Handler gets the addresses read back from the settings object, not the
	 * raw field text. Any exception is only logged, so onMessage still goes on to the license
	 * check and the login page after a failed save.
	 */
	public void saveSettings() {
		try {
			StoredSettings settings = SettingsStorage.get().getStoredSettings();
			settings.setServerAddresses(getServerAddress(), getServer2Address());
			settings.setPhoneNumber(getPhoneNumber());
			SettingsStorage.get().setSettings(settings);

			Dm80Handler.get().setPrimaryAddress(settings.getServerAddress());
			Dm80Handler.get().setSecondaryAddress(settings.getServer2Address());
		}
		catch (Exception ex) {
			EventLog.addError("Failed saving settings.", ex);
		}
	}
	
	public boolean onMessage(Object identifier, Object[] arguments) {
		if (TmCmd.Back.equals(identifier)) {
			showPrevious();
		}
		else if (TmCmd.SaveSettings.equals(identifier)) {
			saveSettings();
			
			String licenseKey = ((TextWidget)getLicenseKeyTextField()).getText();
			// The key is checked only when not yet registered and non-empty; for example a
			// 15-character key shows the too-short alert and returns false on this page, with the
			// other settings already saved above.
			if (!CalbevelHandler.get().isRegistered() && licenseKey != null && licenseKey.length() != 0) {
				if (licenseKey.length() != 16) {
					TmAlerts.alert(Texts.ALERT_CALBEVEL_LICENSE_KEY_TOO_SHORT);
					return false;
				}
				
				CalbevelHandler.get().register(licenseKey, getPhoneNumber());
				TmAlerts.alert(Texts.ALERT_REGISTERING_CALBEVEL, 20000);
			}
			
			// After saving, and after starting any registration, control goes to the login page
			// rather than the previous page.
			LoginPage.get().show();
		}
		else if (TmCmd.SetSvepDefaults.equals(identifier)) {
			setSvepDefaults();
		}
		else {
			return super.onMessage(identifier, arguments);
		}
		return false;
	}

	/**
	 * Acts only on the focused field; if neither the server address nor the phone field has focus
	 * nothing changes. The server address steps through a fixed cycle: a value starting with "127"
	 * becomes the first preset, the first preset becomes the second, the second becomes the third,
	 * and anything else, the third included, goes back to a loopback address. The phone field gets
	 * a fixed number.
	 */
	public void setSvepDefaults() {
		if (getServerAddressTextField().isFocused()) {
			String address = null; 
			address = getServerAddress(); 
			if(address.startsWith("127"))
				{address = "203.0.113.10:10000"; }	
			else if (address.startsWith("203.0.113.10") && address.endsWith("10000"))
			{	address = "203.0.113.10:10001"; }
			else if (address.startsWith("203.0.113.10") && address.endsWith("10001"))
			{	address = "203.0.113.20:10000"; }
			else
				{address = "127.0.0.1:10000";}
			
			getServerAddressTextField().setText(address);
		}
		else if (getPhoneNumberTextField().isFocused()) {
			getPhoneNumberTextField().setText("0700000000");
		}
	}
	
}
