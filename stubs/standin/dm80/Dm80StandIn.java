/*
 * Stands in for the DM80 alarm and visit server the phone app logs in to:
 * main class, the state it keeps and the commands that raise alarms.
 */
package standin.dm80;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Element;

/**
 * Usage: Dm80StandIn [--port N] [--data FILE] [--control N] [--alarms SECONDS]
 * <p>
 * Phones connect on --port (10000); the data file defaults to
 * stubs/standin/dm80/dm80.txt. Commands come on stdin or as lines to the
 * control port on 127.0.0.1 (default port + 100): alarm PERSONKEY [USER]
 * pushes an alarm to the logged-in phones (or the user's), status STATUS
 * [ALARMNR] sends an AlarmStatus for the last (or given) alarm, lose N leaves
 * the next N requests or posts unanswered (as if lost), nack N refuses the
 * next N posts, show, help.
 * --alarms raises an alarm every SECONDS to each logged-in phone not busy
 * with an assigned alarm, and plays the call (CallAnswered, CallFinished)
 * of assigned voice alarms.
 */
public class Dm80StandIn {

    static final String HELP = "commands: alarm <SSN|AlarmCode|ID|RFID> [user]"
            + " | status <Assigned|Revoked|CallAnswered|CallFinished|CallFailed> [alarmNr]"
            + " | lose <N> (the next N messages go unanswered) | nack <N> (the next N posts are refused) | show | help";

    /** An alarm raised by this server. */
    static class Alarm {
        int nr;
        Map<String, String> person;
        boolean voice;
        Date raised = new Date();
        final Set<Dm80Session> sentTo = Collections.synchronizedSet(new HashSet<Dm80Session>());
        final Set<Dm80Session> rejectedBy = Collections.synchronizedSet(new HashSet<Dm80Session>());
        Dm80Session assigned;
        String assignedUser;
        String status = "Unhandled";
        String reasonId;
    }

    /** What the phones reported about one visit (a planned one, an unplanned one or an alarm's). */
    static class VisitReport {
        String visitId, ssn, user, exceptId;
        Date started, ended;
        List<String> services = new ArrayList<>();
    }

    final Dm80Data data;
    final List<Dm80Session> sessions = new CopyOnWriteArrayList<>();
    final List<Alarm> alarms = new CopyOnWriteArrayList<>();
    final Map<String, VisitReport> visitReports = Collections.synchronizedMap(new LinkedHashMap<String, VisitReport>());
    private final AtomicInteger msgIds = new AtomicInteger();
    /** How many of the next messages from the phones go unanswered (lose) or posts are refused (nack). */
    final AtomicInteger lose = new AtomicInteger(), nack = new AtomicInteger();
    private final Timer timer = new Timer(true);
    /** With --alarms the stand-in also plays the voice call of an assigned voice alarm. */
    private boolean playCalls;
    private int nextAlarmPerson;

    /** What this server logged, line by line (a test reads it). */
    public final List<String> history = new CopyOnWriteArrayList<>();
    private ServerSocket phones;

    public Dm80StandIn(String file) throws IOException {
        this.data = new Dm80Data(file);
    }

    public static void main(String[] args) throws Exception {
        int port = 10000;
        int control = -1;
        int interval = 0;
        String file = "stubs/standin/dm80/dm80.txt";
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--data")) {
                file = args[i + 1];
            } else if (args[i].equals("--control")) {
                control = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--alarms")) {
                interval = Integer.parseInt(args[i + 1]);
            } else {
                throw new IllegalArgumentException("usage: Dm80StandIn [--port N] [--data FILE] [--control N] [--alarms SECONDS]");
            }
        }
        final Dm80StandIn server = new Dm80StandIn(file);
        final ServerSocket commands = new ServerSocket(control >= 0 ? control : port + 100, 5, InetAddress.getLoopbackAddress());
        server.listen(port);
        server.log("DM80 stand-in on port " + port + ", data " + file + ", control port " + commands.getLocalPort()
                + (interval > 0 ? ", an alarm every " + interval + " s" : ""));
        if (interval > 0) {
            server.playCalls = true;
            server.timer.schedule(new TimerTask() {
                public void run() {
                    server.intervalAlarm();
                }
            }, interval * 1000L, interval * 1000L);
        }
        thread(() -> {
            while (true) {
                try (Socket s = commands.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                    for (String line; (line = in.readLine()) != null; ) {
                        String result = server.command(line);
                        server.log("control: " + line + ": " + result);
                        out.println(result);
                    }
                } catch (IOException e) {
                    server.log("control connection: " + e);
                }
            }
        });
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            System.out.println(server.command(line));
        }
        Thread.sleep(Long.MAX_VALUE);
    }

    /** Takes phones on the port (0: a free one) in a thread of its own; returns the port. */
    public int listen(int port) throws IOException {
        phones = new ServerSocket();
        phones.setReuseAddress(true);
        phones.bind(new InetSocketAddress(port));
        thread(() -> {
            try {
                while (true) {
                    Dm80Session session = new Dm80Session(this, phones.accept());
                    sessions.add(session);
                    log(session.name() + ": connected");
                    thread(session);
                }
            } catch (IOException e) {
                log("stopped taking phones: " + e.getMessage());
            }
        });
        return phones.getLocalPort();
    }

    /** Stops: no more phones, and the connected ones are cut off. */
    public void close() throws IOException {
        phones.close();
        timer.cancel();
        for (Dm80Session s : sessions) {
            s.close();
        }
    }

    private static void thread(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    void log(String text) {
        history.add(text);
        System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + text);
    }

    String nextMsgId() {
        return "S" + msgIds.incrementAndGet();
    }

    void disconnected(Dm80Session session) {
        sessions.remove(session);
        log(session.name() + ": disconnected");
    }

    /** Runs one command line and returns what it says. */
    public synchronized String command(String line) {
        String[] w = line.trim().split("\\s+");
        try {
            if (w[0].equals("alarm") && w.length >= 2) {
                Map<String, String> person = data.findPerson(w[1]);
                if (person == null || person.get("AlarmCode") == null) {
                    return "no person with an AlarmCode for " + w[1];
                }
                List<Dm80Session> to = new ArrayList<>();
                for (Dm80Session s : sessions) {
                    if (s.user != null && (w.length < 3 || w[2].equals(s.user))) {
                        to.add(s);
                    }
                }
                return raiseAlarm(person, to);
            } else if (w[0].equals("status") && w.length >= 2) {
                Alarm a = alarms.isEmpty() ? null : alarms.get(alarms.size() - 1);
                if (w.length >= 3) {
                    a = findAlarm(w[2]);
                }
                if (a == null) {
                    return "no such alarm";
                }
                List<Dm80Session> to = new ArrayList<>();
                if (a.assigned != null && !w[1].equals("Revoked")) {
                    to.add(a.assigned);
                } else {
                    to.addAll(a.sentTo);
                    to.removeAll(a.rejectedBy);
                }
                to.retainAll(sessions);
                for (Dm80Session s : to) {
                    s.post(Dm80Xml.alarmStatus(a, w[1]));
                }
                if (w[1].equals("Revoked") || w[1].equals("Assigned")) {
                    a.status = w[1];
                }
                return "AlarmStatus " + w[1] + " for alarm " + a.nr + " sent to " + to.size() + " phone(s)";
            } else if ((w[0].equals("lose") || w[0].equals("nack")) && w.length >= 2) {
                (w[0].equals("lose") ? lose : nack).set(Integer.parseInt(w[1]));
                return "the next " + w[1] + (w[0].equals("lose") ? " messages go unanswered" : " posts are refused (Nack)");
            } else if (w[0].equals("show")) {
                return show();
            } else if (w[0].isEmpty()) {
                return "";
            }
        } catch (RuntimeException e) {
            return "failed: " + e;
        }
        return HELP;
    }

    String raiseAlarm(Map<String, String> person, List<Dm80Session> to) {
        Alarm a = new Alarm();
        a.nr = alarms.size() + 1;
        a.person = person;
        a.voice = Boolean.parseBoolean(person.get("VoiceAlarm"));
        String message = Dm80Xml.alarmMessage(data, this, a);
        alarms.add(a);
        for (Dm80Session s : to) {
            a.sentTo.add(s);
            s.post(message);
        }
        return "alarm " + a.nr + " (" + person.get("AlarmCode") + ", " + Dm80Xml.fullName(person) + ") sent to "
                + to.size() + " phone(s)";
    }

    /** --alarms: the next person with an AlarmCode alarms the logged-in phones not busy with an alarm. */
    synchronized void intervalAlarm() {
        List<Dm80Session> to = new ArrayList<>();
        for (Dm80Session s : sessions) {
            boolean busy = false;
            for (Alarm a : alarms) {
                busy |= a.assigned == s && !"Completed".equals(a.status) && !"Revoked".equals(a.status);
            }
            if (s.user != null && !busy) {
                to.add(s);
            }
        }
        List<Map<String, String>> persons = new ArrayList<>();
        for (Map<String, String> p : data.all("person").values()) {
            if (p.get("AlarmCode") != null) {
                persons.add(p);
            }
        }
        if (!to.isEmpty() && !persons.isEmpty()) {
            log(raiseAlarm(persons.get(nextAlarmPerson++ % persons.size()), to));
        }
    }

    Alarm findAlarm(String nr) {
        for (Alarm a : alarms) {
            if (String.valueOf(a.nr).equals(nr)) {
                return a;
            }
        }
        return null;
    }

    /** AlarmHandling from a phone: the first to accept gets Assigned, the others Revoked. */
    synchronized void alarmHandling(Dm80Session from, String nr, String status) {
        final Alarm a = findAlarm(nr);
        if (a == null) {
            log(from.name() + ": AlarmHandling " + status + " of unknown alarm " + nr);
            return;
        }
        log(from.name() + ": alarm " + nr + " " + status);
        if (status.equals("Rejected")) {
            a.rejectedBy.add(from);
            if (a.rejectedBy.containsAll(a.sentTo)) {
                a.status = "Rejected";
            }
        } else if (status.equals("Accepted")) {
            if (a.assigned != null && a.assigned != from) {
                from.post(Dm80Xml.alarmStatus(a, "Revoked"));
                return;
            }
            a.assigned = from;
            a.assignedUser = from.user;
            a.status = "Assigned";
            from.post(Dm80Xml.alarmStatus(a, "Assigned"));
            for (Dm80Session s : a.sentTo) {
                if (s != from && !a.rejectedBy.contains(s) && sessions.contains(s)) {
                    s.post(Dm80Xml.alarmStatus(a, "Revoked"));
                }
            }
            if (playCalls && a.voice) {
                // the voice call of the alarm: answered, then finished
                timer.schedule(new TimerTask() {
                    public void run() {
                        from.post(Dm80Xml.alarmStatus(a, "CallAnswered"));
                    }
                }, 3000);
                timer.schedule(new TimerTask() {
                    public void run() {
                        from.post(Dm80Xml.alarmStatus(a, "CallFinished"));
                    }
                }, 6000);
            }
        }
    }

    /** A TaskMessage: an alarm signed with a reason, or a visit started (31), serviced (36) or ended (33). */
    synchronized void taskMessage(Dm80Session from, Element tm) {
        String who = Dm80Session.text(tm, "PersonnelName");
        String alarmNr = Dm80Session.text(tm, "AlarmNr");
        Date at = new Date();
        try {
            at = new Date(at.getTime() - 1000L * Integer.parseInt(Dm80Session.text(tm, "DiffTime")));
        } catch (RuntimeException e) {
            // no DiffTime: now
        }
        if (alarmNr != null) {
            Alarm a = findAlarm(alarmNr);
            String reason = Dm80Session.text(tm, "AlarmReasonID");
            Map<String, String> reasons = data.get("tes", "ALARM_REASON");
            log(from.name() + ": alarm " + alarmNr + " signed by " + who + ", reason " + reason
                    + (reasons != null && reasons.get(reason) != null ? " (" + reasons.get(reason) + ")" : "")
                    + ", presence " + Dm80Session.text(tm, "PresenceVerificationMethod"));
            if (a != null) {
                a.reasonId = reason;
                a.status = "Completed";
            }
            return;
        }
        String visitId = Dm80Session.text(tm, "VisitID");
        VisitReport r = visitReports.get(visitId);
        if (r == null) {
            r = new VisitReport();
            r.visitId = visitId;
            visitReports.put(visitId, r);
        }
        r.ssn = Dm80Session.text(Dm80Session.child(tm, "PersonKey"), "SSN");
        r.user = from.user;
        String regType = Dm80Session.text(tm, "RegType");
        String what;
        if ("31".equals(regType)) {
            r.started = at;
            what = "started";
        } else if ("36".equals(regType)) {
            for (Element s : Dm80Session.children(tm, "Service")) {
                r.services.add(Dm80Session.text(s, "ServiceID"));
            }
            what = "serviced " + r.services;
        } else {
            r.ended = at;
            r.exceptId = Dm80Session.text(tm, "VisitExceptID");
            what = r.exceptId == null ? "ended" : "excepted, reason " + r.exceptId;
        }
        Map<String, String> person = data.get("person", r.ssn);
        log(from.name() + ": visit " + visitId + " (" + (person != null ? Dm80Xml.fullName(person) : r.ssn) + ") "
                + what + " by " + who + ", presence " + Dm80Session.text(tm, "PresenceVerificationMethod"));
    }

    String show() {
        StringBuilder sb = new StringBuilder();
        for (Dm80Session s : sessions) {
            sb.append("phone ").append(s.name()).append('\n');
        }
        for (Alarm a : alarms) {
            sb.append("alarm ").append(a.nr).append(' ').append(a.person.get("AlarmCode")).append(' ')
                    .append(Dm80Xml.format(a.raised)).append(' ').append(a.status)
                    .append(a.assignedUser != null ? " by " + a.assignedUser : "")
                    .append(a.reasonId != null ? " reason " + a.reasonId : "").append('\n');
        }
        synchronized (visitReports) {
            for (VisitReport r : visitReports.values()) {
                sb.append("visit ").append(r.visitId).append(' ').append(r.ssn).append(" by ").append(r.user)
                        .append(" started ").append(r.started != null ? Dm80Xml.format(r.started) : "-")
                        .append(" services ").append(r.services)
                        .append(" ended ").append(r.ended != null ? Dm80Xml.format(r.ended) : "-")
                        .append(r.exceptId != null ? " exception " + r.exceptId : "").append('\n');
            }
        }
        return sb.length() == 0 ? "nothing yet" : sb.toString().trim();
    }
}
