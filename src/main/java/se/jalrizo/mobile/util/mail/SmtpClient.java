/*
 * Sends mail by SMTP over a MIDP socket. open connects, reads the greeting and sends EHLO, plus
 * AUTH PLAIN when a user is given. sendMessage runs MAIL FROM, one RCPT TO per address, DATA, the
 * headers, a blank line, the body and the closing dot. Each command writes one line and waits for
 * one reply, so open must succeed before sendMessage. close sends QUIT and drops the streams.
 */
package se.jalrizo.mobile.util.mail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import org.kobjects.base64.Base64;

/**
 * SMTP client over a MIDP socket ("ssl://" for ssl). A reply other than the
 * one expected throws an IOException.
 */
public class SmtpClient {

    private String heloName;
    private StreamConnection connection;
    private InputStream in;
    private OutputStream out;

    public SmtpClient(String heloName) {
        this.heloName = heloName;
    }

    public void open(String host) throws IOException {
        open(host, 0, false, null, null);
    }

    /** Connects and greets; logs in with AUTH PLAIN when a user is given. Port 0 means 25. */
    public void open(String host, int port, boolean ssl, String user, String password) throws IOException {
        connection = (StreamConnection) Connector.open((ssl ? "ssl://" : "socket://") + host + ":" + (port == 0 ? 25 : port));
        try {
            in = connection.openInputStream();
            out = connection.openOutputStream();
            reply(220);
            command("EHLO " + heloName, 250);
            if (user != null) {
                // The PLAIN string is a NUL, the user, a NUL and the password, base64-encoded from
                // UTF-8. A 235 reply means the login was accepted.
                command("AUTH PLAIN " + Base64.encode(("\0" + user + "\0" + password).getBytes("UTF-8")), 235);
            }
        } catch (IOException e) {
            // A failed greeting or login closes the socket before rethrowing, so no half-open
            // connection is left behind.
            close();
            throw e;
        }
    }

    public void sendMessage(Message message) throws IOException {
        command("MAIL FROM:<" + message.from + ">", 250);
        String to = message.to + ",";
        // The added comma lets the loop see the last address: "a@x, b@y" becomes "a@x, b@y," and
        // gives "a@x", then "b@y" after trim.
        for (int i = 0, j; (j = to.indexOf(',', i)) != -1; i = j + 1) {
            command("RCPT TO:<" + to.substring(i, j).trim() + ">", 250);
        }
        command("DATA", 354);
        writeLines(message.headerLines);
        write("");
        writeLines(message.bodyLines);
        command(".", 250);
    }

    public void close() {
        try {
            if (out != null) {
                write("QUIT");
            }
        } catch (IOException ignored) {
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (IOException ignored) {
        }
        connection = null;
        in = null;
        out = null;
    }

    private void command(String line, int expected) throws IOException {
        write(line);
        reply(expected);
    }

    /** Reads a (multi-line) reply; throws unless its code is in the expected class (2xx, 3xx). */
    private void reply(int expected) throws IOException {
        String line;
        do {
            StringBuffer sb = new StringBuffer();
            int b;
            while ((b = in.read()) != '\n') {
                if (b == -1) {
                    throw new IOException("SMTP connection closed");
                }
                if (b != '\r') {
                    sb.append((char) b);
                }
            }
            line = sb.toString();
        } while (line.length() > 3 && line.charAt(3) == '-');
        // With expected 250, both "250 OK" and "221 Bye" pass, since only the first digit is
        // compared.
        if (line.length() < 3 || line.charAt(0) != (char) ('0' + expected / 100)) {
            throw new IOException("SMTP error: " + line);
        }
    }

    /** Writes lines, split at line feeds and before 1000 characters, dots doubled at line start. */
    private void writeLines(Vector lines) throws IOException {
        for (int i = 0; i < lines.size(); i++) {
            String s = (String) lines.elementAt(i) + "\n";
            for (int j; (j = s.indexOf('\n')) != -1; s = s.substring(j + 1)) {
                String line = s.substring(0, j);
                while (line.length() > 998) {
                    int cut = line.lastIndexOf('<', 998);
                    // A line starting with '<' gives index 0, so cut > 0 falls back to 998 and the
                    // loop still moves on. With CRLF added, each piece stays within 1000
                    // characters.
                    cut = cut > 0 ? cut : 998;
                    write(dot(line.substring(0, cut)));
                    line = line.substring(cut);
                }
                write(dot(line));
            }
        }
    }

    private static String dot(String line) {
        // A lone "." ends the data, so a leading dot is doubled for the server to strip.
        return line.startsWith(".") ? "." + line : line;
    }

    private void write(String line) throws IOException {
        out.write((line + "\r\n").getBytes("UTF-8"));
        out.flush();
    }
}
