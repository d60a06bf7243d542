/*
 * Stands in for the DM80 alarm and visit server: one phone's TCP connection.
 * Frames are 0x02 + Base64 + 0x03; the phone sends SttCipher(xml), this
 * server sends SttCipher(gzip(xml)).
 */
package standin.dm80;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import se.jalrizo.mobile.util.SttCipher;

class Dm80Session implements Runnable {

    private final Dm80StandIn server;
    private final Socket socket;
    private final OutputStream out;
    final String address;
    /** The logged-in user's name, null before login and after logout. */
    volatile String user;

    Dm80Session(Dm80StandIn server, Socket socket) throws IOException {
        this.server = server;
        this.socket = socket;
        this.out = socket.getOutputStream();
        this.address = socket.getInetAddress().getHostAddress() + ":" + socket.getPort();
    }

    void close() throws IOException {
        socket.close();
    }

    String name() {
        return (user != null ? user : "?") + "@" + address;
    }

    public void run() {
        try (InputStream in = new BufferedInputStream(socket.getInputStream())) {
            ByteArrayOutputStream frame = null;
            for (int b; (b = in.read()) != -1; ) {
                if (b == 0x02) {
                    frame = new ByteArrayOutputStream();
                } else if (b == 0x03 && frame != null) {
                    try {
                        handle(decode(frame.toString("US-ASCII")));
                    } catch (Exception e) {
                        server.log(name() + ": bad message: " + e);
                    }
                    frame = null;
                } else if (frame != null) {
                    frame.write(b);
                }
            }
        } catch (IOException e) {
            server.log(name() + ": connection failed: " + e);
        } finally {
            server.disconnected(this);
            try {
                socket.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** Base64, then SttCipher; the decrypted text ends with 2 leftover bytes. */
    static String decode(String base64) {
        byte[] plain = SttCipher.DecryptMessage(Base64.getMimeDecoder().decode(base64));
        return new String(plain, 0, plain.length - 2, StandardCharsets.UTF_8);
    }

    static byte[] encode(String xml) throws IOException {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(zipped)) {
            gz.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        String text = Base64.getEncoder().encodeToString(SttCipher.EncryptMessage(zipped.toByteArray()));
        return ("\u0002" + text + "\u0003").getBytes(StandardCharsets.US_ASCII);
    }

    synchronized void send(String xml) {
        try {
            out.write(encode(xml));
            out.flush();
        } catch (IOException e) {
            server.log(name() + ": send failed: " + e);
        }
    }

    /** Pushes a Post; the phone's Ack comes back later and is only logged. */
    void post(String data) {
        String id = server.nextMsgId();
        server.log(name() + ": -> Post " + id + " " + data);
        send(Dm80Xml.envelope("Post", id, data));
    }

    static Element child(Element e, String name) {
        for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(n.getNodeName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    static List<Element> children(Element e, String name) {
        List<Element> out = new ArrayList<>();
        for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName())) {
                out.add((Element) n);
            }
        }
        return out;
    }

    static String text(Element e, String name) {
        Element c = child(e, name);
        return c == null ? null : c.getTextContent();
    }

    void handle(String xml) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        String kind = root.getTagName();
        String id = text(root, "MessageID");
        Element data = child(child(root, "Data"), null);
        String what = data == null ? "" : data.getTagName();
        int from = xml.indexOf("<Data>");
        server.log(name() + ": <- " + kind + " " + id + " " + (what.equals("MELoginRequest") ? "MELoginRequest "
                + text(data, "Username") : from < 0 ? "" : xml.substring(from + 6, xml.lastIndexOf("</Data>"))));
        if (!kind.equals("Ack") && server.lose.getAndUpdate(n -> Math.max(n - 1, 0)) > 0) {
            server.log(name() + ": lost it, no answer");
        } else if (kind.equals("Request")) {
            String answer = answer(data);
            send(answer != null ? Dm80Xml.envelope("Response", id, answer) : Dm80Xml.error(id, "Unknown request " + what));
        } else if (kind.equals("Post")) {
            boolean known = what.equals("MELogoutMessage") || what.equals("AlarmHandling") || what.equals("TaskMessage");
            if (!known || server.nack.getAndUpdate(n -> Math.max(n - 1, 0)) > 0) {
                server.log(name() + ": refused it (Nack)");
                send(Dm80Xml.envelope("Nack", id, null));
                return;
            }
            send(Dm80Xml.envelope("Ack", id, null));
            if (what.equals("MELogoutMessage")) {
                server.log(name() + ": logged out");
                user = null;
            } else if (what.equals("AlarmHandling")) {
                server.alarmHandling(this, text(data, "AlarmNr"), text(data, "Status"));
            } else if (what.equals("TaskMessage")) {
                server.taskMessage(this, data);
            }
        }
    }

    /** The Response's one Data child for a Request, or null if unknown. */
    private String answer(Element data) throws Exception {
        Dm80Data d = server.data;
        String what = data == null ? "" : data.getTagName();
        if (what.equals("MELoginRequest")) {
            String name = text(data, "Username");
            Map<String, String> u = d.get("user", name);
            boolean ok = u != null && md5Hex(u.get("Password")).equalsIgnoreCase(text(data, "Password"));
            if (ok) {
                user = name;
            }
            server.log(name() + ": login of " + name + " from phone " + text(data, "MENumber")
                    + ", app " + text(data, "ApplicationVersion") + ": " + (ok ? "Accepted" : "BadCredentials"));
            return Dm80Xml.loginResponse(d, ok ? u : null, ok ? "Accepted" : "BadCredentials");
        } else if (what.equals("KeepAlive")) {
            return "<KeepAlive></KeepAlive>";
        } else if (!what.equals("RequestData")) {
            return null;
        }
        StringBuilder sb = new StringBuilder("<DataResponse>");
        for (Element r : children(child(data, "RequestList"), "Request")) {
            String type = text(r, "Type");
            String value = text(r, "Value");
            if (type.equals("TESList")) {
                sb.append(Dm80Xml.tesList(d, value));
            } else if (type.equals("TeamList")) {
                sb.append(Dm80Xml.teamList(d, value));
            } else if (type.equals("PersonnelSchedule")) {
                sb.append(Dm80Xml.personnelSchedule(d, server, value));
            } else if (type.equals("PersonInfo")) {
                // Value is "teamId,date of the phone's list|null"; the whole list is sent
                String team = value.split(",")[0];
                List<String> teams = null;
                if (!team.equals("null") && !team.isEmpty()) {
                    teams = new ArrayList<>();
                    teams.add(team);
                } else if (user != null) {
                    teams = Dm80Data.list(d.get("user", user), "Teams");
                }
                sb.append(Dm80Xml.personInfoList(d, teams));
            } else {
                server.log(name() + ": no list of type " + type);
            }
        }
        return sb.append("</DataResponse>").toString();
    }

    static String md5Hex(String s) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }
}
