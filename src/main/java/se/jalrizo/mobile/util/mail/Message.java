package se.jalrizo.mobile.util.mail;

import java.util.Vector;

/**
 * A mail message: envelope sender and recipients (comma separated), header
 * lines and body lines.
 */
public class Message {

    String from;
    String to;
    Vector headerLines = new Vector();
    Vector bodyLines = new Vector();

    public Message(String from, String to, String subject) {
        this.from = from;
        this.to = to;
        addHeaderLine("From: " + from);
        addHeaderLine("To: " + to);
        addHeaderLine("Subject: " + subject);
    }

    public void addHeaderLine(String line) {
        headerLines.addElement(line);
    }

    public void addBodyLine(String line) {
        bodyLines.addElement(line);
    }
}
