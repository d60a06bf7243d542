/*
 * Stands in for the SMTP servers the app mails its event log through
 * (LogUtil.MailEventLog): receives mail and keeps each message as a file.
 */
package standin.smtp;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Usage: SmtpStandIn [--host ADDRESS] [--port N] DIRECTORY
 * <p>
 * Listens on ADDRESS (127.0.0.1) port N (25). Each message taken is written
 * to DIRECTORY/mail-N.eml (envelope as X-Envelope-From/To lines, then the
 * message as sent, dots undoubled) and printed. No AUTH: it answers 502.
 */
public class SmtpStandIn {

    private static final AtomicInteger count = new AtomicInteger();

    public static void main(String[] args) throws Exception {
        String host = "127.0.0.1";
        int port = 25;
        File dir = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--host") && i + 1 < args.length) {
                host = args[++i];
            } else if (args[i].equals("--port") && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else if (dir == null && !args[i].startsWith("--")) {
                dir = new File(args[i]);
            } else {
                dir = null;
                break;
            }
        }
        if (dir == null) {
            throw new IllegalArgumentException("usage: SmtpStandIn [--host ADDRESS] [--port N] DIRECTORY");
        }
        dir.mkdirs();
        ServerSocket server = new ServerSocket(port, 5, InetAddress.getByName(host));
        System.out.println("SMTP stand-in on " + host + ":" + port + ", keeping mail in " + dir);
        while (true) {
            final Socket s = server.accept();
            final File d = dir;
            Thread t = new Thread(() -> session(s, d));
            t.setDaemon(true);
            t.start();
        }
    }

    /** One SMTP session: greeting, then commands until QUIT or the end of the connection. */
    static void session(Socket s, File dir) {
        try (Socket socket = s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = s.getOutputStream();
            String from = null;
            List<String> to = new ArrayList<>();
            reply(out, "220 standin.smtp ESMTP");
            for (String line; (line = in.readLine()) != null; ) {
                String verb = line.split(" ", 2)[0].toUpperCase();
                if (verb.equals("EHLO") || verb.equals("HELO")) {
                    from = null;
                    to.clear();
                    // Answers EHLO with one 250 line that names no extensions, so a client sees no
                    // STARTTLS, AUTH or SIZE on offer, unlike a server that lists what it supports
                    // on extra 250- lines.
                    reply(out, "250 hello " + line.substring(4).trim());
                } else if (verb.equals("MAIL") && line.toUpperCase().startsWith("MAIL FROM:")) {
                    from = address(line);
                    to.clear();
                    reply(out, "250 OK");
                } else if (verb.equals("RCPT") && line.toUpperCase().startsWith("RCPT TO:")) {
                    if (from == null) {
                        reply(out, "503 MAIL first");
                    } else {
                        // Takes any recipient without a check, where a real server may refuse an
                        // unknown mailbox with a 550 reply.
                        to.add(address(line));
                        reply(out, "250 OK");
                    }
                } else if (verb.equals("DATA")) {
                    if (to.isEmpty()) {
                        reply(out, "503 RCPT first");
                        continue;
                    }
                    reply(out, "354 end with <CRLF>.<CRLF>");
                    StringBuilder mail = new StringBuilder("X-Envelope-From: " + from + "\r\nX-Envelope-To: "
                            + String.join(", ", to) + "\r\n");
                    while (!".".equals(line = in.readLine())) {
                        if (line == null) {
                            return;
                        }
                        mail.append(line.startsWith(".") ? line.substring(1) : line).append("\r\n");
                    }
                    File file = new File(dir, "mail-" + count.incrementAndGet() + ".eml");
                    File tmp = new File(dir, file.getName() + ".part");
                    Files.write(tmp.toPath(), mail.toString().getBytes(StandardCharsets.UTF_8));
                    tmp.renameTo(file);
                    System.out.println("Kept " + file + " (" + mail.length() + " chars):\n" + mail);
                    from = null;
                    to.clear();
                    reply(out, "250 OK kept as " + file.getName());
                } else if (verb.equals("RSET")) {
                    from = null;
                    to.clear();
                    reply(out, "250 OK");
                } else if (verb.equals("NOOP")) {
                    reply(out, "250 OK");
                } else if (verb.equals("QUIT")) {
                    reply(out, "221 bye");
                    return;
                } else if (verb.equals("AUTH")) {
                    reply(out, "502 AUTH not implemented");
                } else {
                    reply(out, "500 unknown command");
                }
            }
        } catch (IOException e) {
            System.out.println("SMTP session: " + e);
        }
    }

    private static String address(String line) {
        String a = line.substring(line.indexOf(':') + 1).trim();
        return a.startsWith("<") && a.indexOf('>') > 0 ? a.substring(1, a.indexOf('>')) : a;
    }

    private static void reply(OutputStream out, String line) throws IOException {
        out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
