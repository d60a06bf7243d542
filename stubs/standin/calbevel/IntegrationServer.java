/*
 * Stands in for the Calbevel integration layer (integrationlayer.asmx, namespace
 * CalbevelIntegrationLayer): a small SOAP server that builds the phone's files from calbevel.txt,
 * checks the user and password, and keeps and prints the events, log files and seeds it gets.
 */
package standin.calbevel;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** Usage: IntegrationServer [--port N (8091)] [--data FILE (calbevel.txt beside this class's source)] */
public class IntegrationServer implements HttpHandler {

    private final String dataFile;
    private CalbevelData data;
    private long dataTime;
    private final HttpServer http;
    /** Phone address -> the data file's time when it last got the basic files. */
    private final Map<String, Long> served = new HashMap<>();
    /** What it was given, one line each: events, log files and seeds. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    /** The log files it was given, by name. */
    public final Map<String, byte[]> logFiles = Collections.synchronizedMap(new LinkedHashMap<String, byte[]>());

    public static void main(String[] args) throws Exception {
        int port = 8091;
        String file = "stubs/standin/calbevel/calbevel.txt";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--data")) {
                file = args[i + 1];
            } else {
                throw new IllegalArgumentException("usage: IntegrationServer [--port N] [--data FILE]");
            }
        }
        new IntegrationServer(file, port);
    }

    public IntegrationServer(String dataFile, int port) throws IOException {
        this.dataFile = dataFile;
        data();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/integrationlayer.asmx", this);
        http.start();
        log("Calbevel integration layer on http://127.0.0.1:" + port() + "/integrationlayer.asmx, data " + dataFile);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The data, read again when its file has changed. */
    private CalbevelData data() throws IOException {
        long t = Files.getLastModifiedTime(Paths.get(dataFile)).toMillis();
        if (data == null || t != dataTime) {
            data = new CalbevelData(dataFile);
            dataTime = t;
        }
        return data;
    }

    private static void log(String s) {
        System.out.println(new SimpleDateFormat("HH:mm:ss ").format(new Date()) + s);
    }

    public synchronized void handle(HttpExchange ex) throws IOException {
        String op = "?";
        int status = 200;
        String body;
        try (InputStream in = ex.getRequestBody()) {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Element soapBody = first(f.newDocumentBuilder().parse(in).getDocumentElement(), "Body");
            Element request = first(soapBody, null);
            op = request.getLocalName();
            String result = answer(op, request);
            body = "<" + op + "Response xmlns=\"CalbevelIntegrationLayer\"><" + op + "Result>" + result
                    + "</" + op + "Result></" + op + "Response>";
        } catch (Exception e) {
            log(op + " refused: " + e.getMessage());
            status = 500;
            body = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>Server was unable to process request. ---&gt; "
                    + escape(String.valueOf(e.getMessage())) + "</faultstring><detail /></soap:Fault>";
        }
        byte[] out = ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    /** The content of the operation's Result element; an exception becomes a SOAP fault with its message. */
    private String answer(String op, Element r) throws Exception {
        if (op.equals("HelloMyFriend")) {
            log("HelloMyFriend");
            return "Hello my friend";
        }
        CalbevelData d = data();
        String user = text(r, op.endsWith("RegisterLogEvent") ? "Username1" : "Username");
        String group = d.groupOf(user, text(r, "Password"));
        if (group == null) {
            throw new Exception("Username and/or Password is wrong");
        }
        String phone = text(r, op.equals("GetPassthroughCode") || op.endsWith("LogFile") || op.endsWith("LogEvent")
                ? "KeyBluetoothAddress" : "PhoneBluetoothAddress").toUpperCase();
        StringBuilder files = new StringBuilder();
        if (op.equals("GetBasicFiles")) {
            if (text(r, "OverrideLevel").equals("0") && Long.valueOf(dataTime).equals(served.get(phone))) {
                log("GetBasicFiles " + user + "@" + phone + ": no update needed");
                return "";
            }
            for (Map.Entry<String, byte[]> file : d.groupFiles(group).entrySet()) {
                files.append(file(file.getKey(), file.getValue(), 1));
            }
            served.put(phone, dataTime);
            log("GetBasicFiles " + user + "@" + phone + ": group " + group);
        } else if (op.equals("GetKeyFiles") || op.equals("GetTempKeys")) {
            for (Node n = first(r, "ForLocks").getFirstChild(); n != null; n = n.getNextSibling()) {
                String addr = n.getTextContent().trim().toUpperCase();
                Map<String, String> lock = d.get("lock", addr);
                if (lock == null || !group.equals(lock.get("Group"))) {
                    continue;
                }
                if (op.equals("GetKeyFiles")) {
                    files.append(file(addr + ".KEY", d.keyFile(lock), d.number(lock, "KeyVersion")));
                } else {
                    // lock address, expiry yy mm dd hh mi (a day from now), uses left, payload
                    Calendar c = Calendar.getInstance();
                    c.add(Calendar.DAY_OF_MONTH, 1);
                    byte[] key = new byte[108];
                    System.arraycopy(CalbevelData.hex(addr), 0, key, 0, 6);
                    key[6] = (byte) (c.get(Calendar.YEAR) % 100);
                    key[7] = (byte) (c.get(Calendar.MONTH) + 1);
                    key[8] = (byte) c.get(Calendar.DAY_OF_MONTH);
                    key[9] = (byte) c.get(Calendar.HOUR_OF_DAY);
                    key[10] = (byte) c.get(Calendar.MINUTE);
                    key[11] = 1;
                    System.arraycopy(CalbevelData.tempKey(lock.get("Secret"), CalbevelData.hex(phone)), 0, key, 12, 96);
                    files.append(file(addr + ".TMP", key, 1));
                }
                log(op + " " + user + "@" + phone + ": " + addr);
            }
        } else if (op.equals("GetPassthroughCode")) {
            String addr = text(r, "LockBluetoothAddress").toUpperCase();
            Map<String, String> lock = d.get("lock", addr);
            if (lock == null || !group.equals(lock.get("Group"))) {
                throw new Exception("Lock not in the user's group");
            }
            log("GetPassthroughCode " + user + "@" + phone + " at " + addr);
            return Base64.getEncoder().encodeToString(
                    CalbevelData.passAnswer(lock.get("Secret"), Base64.getDecoder().decode(text(r, "ChallengeCode"))));
        } else if (op.endsWith("RegisterLogEvent")) {
            keep("event " + text(r, "DateAndTime") + " action " + text(r, "Action") + " lock "
                    + text(r, "LockBluetoothAddress").toUpperCase() + " user " + text(r, "UserName2")
                    + " phone " + phone + " value " + text(r, "Value"));
            return "true";
        } else if (op.endsWith("UploadLogFile")) {
            Element f = first(r, "LogFile");
            byte[] content = Base64.getDecoder().decode(text(f, "Filedata"));
            logFiles.put(text(f, "Filename"), content);
            keep("log file " + text(f, "Filename") + " from " + phone + ", " + content.length + " bytes");
            return "true";
        } else if (op.equals("ReportSeeds")) {
            keep("seeds of lock " + text(r, "LockBluetoothAddress").toUpperCase() + " from " + phone + ", "
                    + Base64.getDecoder().decode(text(r, "Seeds")).length + " bytes");
            return "true";
        } else {
            throw new Exception("Unknown operation " + op);
        }
        return files.toString();
    }

    private void keep(String line) {
        received.add(line);
        log(line);
    }

    private static String file(String name, byte[] content, int version) {
        return "<File><Filename>" + name + "</Filename><Filedata>" + Base64.getEncoder().encodeToString(content)
                + "</Filedata><FileVersion>" + version + "</FileVersion><FileDateTime>"
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + "</FileDateTime></File>";
    }

    /** The first child element with this local name (any, if null). */
    static Element first(Element parent, String name) throws Exception {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        throw new Exception("Missing " + name);
    }

    static String text(Element parent, String name) throws Exception {
        return first(parent, name).getTextContent().trim();
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
