/*
 * Writes the operator credentials, the phone number and client details into an MELoginRequest XML
 * element using XmlWriter.
 */
package se.jalrizo.mobile.dm800;

import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.util.XmlWriter;

public class LoginRequest extends Request {
	String operator;
	String pwd;
	String phoneNumber;

	public LoginRequest(String operator, String pwd, String phoneNumber) {
		this.operator = operator;
		this.pwd = pwd;
		this.phoneNumber = phoneNumber;
	}

	@Override
	public String getData() {
		XmlWriter writer = new XmlWriter("MELoginRequest");
		writer.addTag("Username", this.operator);
		writer.addTag("Password", this.pwd);
		writer.addTag("MENumber", this.phoneNumber);
		writer.addTag("ApplicationVersion", TmMIDlet.get().getVersion());
		// NfcDetected is added only when the MIDlet reports NFC, and it is written with no value
		// argument.
		if (TmMIDlet.get().isNfcPresent()) {
			writer.addTag("NfcDetected");
		}
		writer.addTag("ProtocolVersion", "2");
		// endTag is called after the last child tag and before toString, so that every child is
		// written before the text is taken.
		writer.endTag();
		return writer.toString();
	}

}
