package se.jalrizo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import standin.dm80.Dm80StandIn;

/** The DM80 jobs through the real MIDlet (see Phone) against DM80 stand-ins the tests start. */
public class Dm80JobsTest {

    /**
     * One wait limit, in milliseconds, for every screen and log wait.
     */
    private static final long T = Phone.T;

    /** Users beside the stand-in's own: short timeouts (snabb, vikarie), a newer app version (ny). */
    private static final String USERS = "\n[user snabb]\nPassword = snabb\nPersonnelID = 1004\nApplication = Alarm\n"
            + "KeepAliveTimeout = 2\nRequestTimeout = 1\nMonitorReminderTimeout = 2\nCallFinishedConfirmationEnabled = true\n"
            + "[user ny]\nPassword = ny\nPersonnelID = 1005\nApplication = Alarm\nRequiredAppVersion = 9.9.9\n"
            + "RequiredAppUrl = http://127.0.0.1:8080/TmMobile.jad\n"
            + "[user vikarie]\nPassword = vikarie\nPersonnelID = 1003\nApplication = Action\nRequestTimeout = 1\n"
            // a visit planned long ago and one today (gammal)
            + "[user gammal]\nPassword = gammal\nPersonnelID = 1008\nApplication = Action\nTeams = 20\n"
            + "[visit 7301]\nUser = gammal\nPerson = 194002029012\nVisitName = Tillsyn\n"
            + "StartDateTime = 2020-01-02 09:00:00\nDuration = 10\nServices = S3\n"
            + "[visit 7302]\nUser = gammal\nPerson = 192811305678\nVisitName = Inköp\nStartDateTime = 09:00\n"
            + "Duration = 10\nServices = S7\n"
            + longList();

    /** User lista: seven visits on a past day, with an ended activity between the sixth and the seventh. */
    private static String longList() {
        // The activity at 06:30, lasting 10 minutes, falls between visit 6 at 06:00 and visit 7 at
        // 07:00.
        StringBuilder sb = new StringBuilder("[user lista]\nPassword = lista\nPersonnelID = 1007\nApplication = Action\n"
                + "Teams = 10\n[activity 8201]\nUser = lista\nActivityName = Rast\nStartDateTime = 2020-01-01 06:30:00\n"
                + "Duration = 10\n");
        for (int i = 1; i <= 7; i++) {
            // For i = 7 this gives visit 7207 at 2020-01-01 07:00:00; the single leading "0" only
            // gives a valid hour while i stays below 10.
            sb.append("[visit 720").append(i).append("]\nUser = lista\nPerson = 192811305678\nVisitName = Besök ").append(i)
                    .append("\nStartDateTime = 2020-01-01 0").append(i).append(":00:00\nDuration = 10\nServices = S3\n");
        }
        return sb.toString();
    }

    private final List<Dm80StandIn> servers = new ArrayList<Dm80StandIn>();
    private int port;
    private Phone p;

    @After
    public void stopServers() throws Exception {
        for (Dm80StandIn s : servers) {
            s.close();
        }
    }

    /** A stand-in with the shipped data and the test users, on the port (0: a free one, kept in port). */
    private Dm80StandIn server(int onPort) throws Exception {
        Path data = Files.createTempFile("dm80", ".txt");
        data.toFile().deleteOnExit();
        // The shipped data file stays untouched; each server gets a temporary copy with USERS
        // appended.
        Files.write(data, (new String(Files.readAllBytes(Paths.get("stubs/standin/dm80/dm80.txt")),
                StandardCharsets.UTF_8) + USERS).getBytes(StandardCharsets.UTF_8));
        Dm80StandIn s = new Dm80StandIn(data.toString());
        // listen returns the port actually bound, so after server(0) the field holds the free port
        // that was picked.
        port = s.listen(onPort);
        servers.add(s);
        return s;
    }

    /** Starts the app and fills in the settings page: this server, a second one (or none), a phone number. */
    private void phone(String second) throws Exception {
        p = Phone.start("MIDlet-Version: 1.0.0").settings("127.0.0.1:" + port, second);
    }

    private void logout(Dm80StandIn s) throws Exception {
        int before = count(s, "logged out");
        p.action(p.cmd("Logout"));
        p.waitFor("Vill du logga ut?\nJa  Nej", T);
        p.press(Phone.SOFT_LEFT);
        // Counts from the logouts already logged, so an earlier logout cannot satisfy this wait.
        await(s, "logged out", before + 1);
        p.waitFor("Logga in", T);
        disconnected();
    }

    /** Waits until the app has closed its connection and its reader has ended: a login sent before would be dropped. */
    private void disconnected() throws Exception {
        // Polls isConnected until it is false, failing once T has passed.
        for (long end = System.currentTimeMillis() + T; (Boolean) onHandler("se.jalrizo.mobile.Dm80Handler", "isConnected"); ) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // Only the lines after the last "Stopping" line count, so a reader stopped by an earlier
        // disconnect does not satisfy this wait.
        awaitLog("DM80-1: Stopping socket read thread.", "DM80-1: Stopped socket read thread.");
    }

    /** Selects the first team, waits for its visits and the person info update (see team). */
    private String firstTeam(String updated) throws Exception {
        team(p, 0);
        awaitLog(null, updated);
        return p.waitFor("Visa besök  Meny", T);
    }

    /** Selects the team on that row, waits for the planned visits and runs the person info update due 5 s later. */
    public static void team(Phone p, int row) throws Exception {
        p.waitFor("Välj grupp", T);
        for (int i = 0; i < row; i++) {
            p.press(Phone.DOWN);
        }
        p.press(Phone.SOFT_LEFT);
        p.waitFor("Planerade besök", T);
        Object handler = p.call("se.jalrizo.mobile.VisitHandler", "get");
        // The person info update is scheduled 5 s ahead; the loop waits for the task to be set,
        // then runs it at once.
        Field f = handler.getClass().getDeclaredField("personInfoUpdateTask");
        f.setAccessible(true);
        long end = System.currentTimeMillis() + T;
        while (f.get(handler) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Cancelled before running, so its own timer does not run it a second time.
        runTask(f.get(handler), true);
    }

    private static int count(Dm80StandIn s, String text) {
        int n = 0;
        for (String line : s.history) {
            n += line.contains(text) ? 1 : 0;
        }
        return n;
    }

    /** Waits until the stand-in has logged the text n times; returns its last line with it. */
    private static String await(Dm80StandIn s, String text, int n) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (count(s, text) < n) {
            if (System.currentTimeMillis() > end) {
                fail("the stand-in logged no " + text + ":\n" + String.join("\n", s.history));
            }
            Thread.sleep(50);
        }
        String last = null;
        for (String line : s.history) {
            // A later matching line always replaces an earlier one, so the newest match is
            // returned.
            last = line.contains(text) ? line : last;
        }
        return last;
    }

    private static String await(Dm80StandIn s, String text) throws Exception {
        return await(s, text, 1);
    }

    /** Waits until the event log has the text (after the last line with since, if given). */
    private void awaitLog(String since, String text) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        // lastIndexOf gives -1 while since is not logged yet; max(0, …) then searches the whole
        // log. The log is read again on every pass.
        for (String log = p.log(); !log.substring(since == null ? 0 : Math.max(0, log.lastIndexOf(since))).contains(text); log = p.log()) {
            if (System.currentTimeMillis() > end) {
                fail("no \"" + text + "\" in the event log: " + p.log());
            }
            Thread.sleep(50);
        }
    }

    /** Runs a method of the object a static get() of the app class gives. */
    private Object onHandler(String className, String method) throws Exception {
        Object handler = p.call(className, "get");
        return handler.getClass().getMethod(method).invoke(handler);
    }

    /** Runs one of AlarmHandler's timer tasks now, as its timer would. */
    private void alarmTimerTask(String className) throws Exception {
        Object handler = p.call("se.jalrizo.mobile.AlarmHandler", "get");
        // The task class is loaded through the app's class loader and built with the handler as
        // its constructor argument.
        Constructor<?> c = handler.getClass().getClassLoader().loadClass(className)
                .getDeclaredConstructor(handler.getClass());
        c.setAccessible(true);
        runTask(c.newInstance(handler), false);
    }

    /** Runs a TimerTask of the app now (taken off its timer first, if asked). */
    private static void runTask(Object task, boolean cancel) throws Exception {
        if (cancel) {
            // Cancelled first so the app's timer does not run it again later.
            task.getClass().getMethod("cancel").invoke(task);
        }
        Method run = task.getClass().getMethod("run");
        // The task class need not be public, so run() is made accessible before it is invoked.
        run.setAccessible(true);
        run.invoke(task);
    }

    @Test
    public void loginLeadsOnByTheServersApplicationAndLogsOut() throws Exception {
        Dm80StandIn s = server(0);
        phone("");
        // With no user name nothing is sent; the single MELoginRequest counted below shows it.
        p.press(Phone.SOFT_LEFT); // no user name: nothing is sent
        p.login("larm", "fel");
        p.waitFor("Fel användarnamn eller lösenord.", T);
        assertEquals(1, count(s, "MELoginRequest"));
        await(s, "login of larm from phone 0701234567, app 1.0.0: BadCredentials");
        disconnected();
        p.press(Phone.FIRE);
        for (int i = 0; i < 3; i++) {
            // Three clears, one for each character of the wrong password "fel".
            p.key(10, 128); // clear
        }
        p.type("larm");
        p.press(Phone.SOFT_LEFT);
        p.waitFor("Inga bevakade larm.", T); // Application Alarm: the alarm list
        logout(s);
        p.login("besok", "besok");
        p.waitFor("Välj grupp  ", T); // Application Action: the teams, then the planned visits
        String visits = firstTeam("Received person info.");
        assertTrue(visits, visits.contains("09:00\nIngrid Ek\nStädning\nNyckel 3"));
        logout(s);
        p.login("ny", "ny"); // the server requires 9.9.9
        p.waitFor("En ny version finns. Vill du uppdatera nu?\nJa  Nej", T);
        p.press(Phone.SOFT_LEFT);
        p.waitFor("Bevakade larm", T);
        // Answering yes hands RequiredAppUrl to the platform.
        assertEquals(Arrays.asList("http://127.0.0.1:8080/TmMobile.jad"), p.platformRequests);
        logout(s);
        p.press(Phone.RIGHT);
        p.press(Phone.UP);
        p.press(Phone.RIGHT); // picks the last user from the list
        p.waitFor("< ny >", T);
        p.type("ny");
        p.press(Phone.SOFT_LEFT);
        p.waitFor("En ny version finns.", T);
        p.press(Phone.SOFT_RIGHT); // skip
        p.waitFor("Bevakade larm", T);
        // Skipping sends no request, so the list still holds only the first.
        assertEquals(1, p.platformRequests.size());
    }

    @Test
    public void plannedVisitsAreStartedServicedEndedOrExcepted() throws Exception {
        Dm80StandIn s = server(0);
        phone("");
        p.login("anna", "1234");
        assertTrue(p.waitFor("Välj grupp", T), p.screen().contains("Hemtjänst Norr\nHemtjänst Söder"));
        // The lunch activity ends at 12:30; the time is taken before the list loads.
        LocalTime lunchEnd = LocalTime.of(12, 30), before = LocalTime.now();
        String visits = firstTeam("Received person info.");
        assertTrue(visits, visits.contains("08:00\nGreta Lind\nMorgonbesök"));
        // If 12:30 passed while the list loaded, either answer is right, so nothing is checked.
        if (before.isBefore(lunchEnd) == LocalTime.now().isBefore(lunchEnd)) { // an activity that has ended is not listed
            assertEquals(visits, before.isBefore(lunchEnd), visits.contains("12:00\nLunch"));
        }
        p.press(Phone.SOFT_LEFT);
        p.waitFor("Greta Lind  ", T);
        p.press(Phone.SOFT_LEFT);
        await(s, "visit 7001 (Greta Lind) started by anna");
        p.waitFor("[x] Frukost\n[x] Medicin\n[x] Tillsyn\nAvsluta besök", T);
        p.press(Phone.RIGHT); // the services that are not planned
        p.waitFor("[Insatser]\n[ ] Dusch\n[ ] Påklädning\n[ ] Städning\n[ ] Inköp\nAvsluta besök", T);
        p.press(Phone.FIRE);
        p.press(Phone.SOFT_LEFT);
        p.waitFor("Besöket har pågått kortare än 30 sekunder. Vill du avsluta det?", T);
        p.press(Phone.SOFT_LEFT);
        await(s, "visit 7001 (Greta Lind) serviced [S1, S2, S3, S4] by anna");
        await(s, "visit 7001 (Greta Lind) ended by anna");
        assertFalse(p.waitFor("10:00\nKarl Öberg\nDusch", T).contains("Morgonbesök"));
        // a planned service left out leads to the exception page and its reason
        p.press(Phone.SOFT_LEFT);
        p.waitFor("Karl Öberg  ", T);
        p.press(Phone.SOFT_LEFT);
        await(s, "visit 7002 (Karl Öberg) started");
        p.press(Phone.FIRE);
        p.waitFor("[ ] Dusch\n[x] Påklädning", T);
        p.press(Phone.SOFT_LEFT);
        p.press(Phone.SOFT_LEFT);
        p.waitFor("[Inställt] Missat", T);
        p.press(Phone.RIGHT);
        p.press(Phone.FIRE);
        p.waitFor("(*) Ingen öppnade", T);
        p.press(Phone.SOFT_LEFT);
        await(s, "visit 7002 (Karl Öberg) serviced [S5]");
        await(s, "visit 7002 (Karl Öberg) excepted, reason M1");
        p.waitFor("Planerade besök", T);
        p.restart(); // the finished visits are kept and listed
        p.waitFor("Logga in", T);
        p.press(Phone.LEFT); // picks the user from the list
        p.type("1234");
        p.press(Phone.SOFT_LEFT);
        team(p, 0);
        p.action(p.cmd("ShowFinishedVisits"));
        p.waitFor("Avslutade besök", T);
        String finished = p.waitFor("Greta Lind\nMorgonbesök", T);
        assertTrue(finished, finished.contains("Karl Öberg\nDusch"));
    }

    @Test
    public void aLongListScrollsPastAnEndedActivityAndAVisitOnlyLookedAtTakesNoTime() throws Exception {
        Dm80StandIn s = server(0);
        phone("");
        p.login("lista", "lista");
        // Six rows fit on a page; six DOWN presses scroll to the seventh visit.
        assertTrue(firstTeam("Received person info.").contains("Besök 6")); // a page of six
        for (int i = 0; i < 6; i++) {
            p.press(Phone.DOWN);
        }
        String list = p.waitFor("Besök 7", T); // the ended activity is skipped
        assertFalse(list, list.contains("Besök 1") || list.contains("Rast"));
        p.press(Phone.SOFT_LEFT);
        p.waitFor("07:00-07:10 Besök 7", T);
        p.press(Phone.SOFT_LEFT);
        p.press(Phone.SOFT_LEFT);
        p.waitFor("Vill du avsluta det?", T);
        p.press(Phone.SOFT_LEFT);
        await(s, "visit 7207 (Karl Öberg) ended by lista");
        p.waitFor("Besök 1", T);
        p.press(Phone.SOFT_LEFT);
        p.waitFor("01:00-01:10 Besök 1", T);
        // More than a second on the visit page; a time spent of 0 afterwards shows a visit only
        // looked at is not timed.
        Thread.sleep(1100);
        p.action(p.cmd("Back"));
        p.waitFor("Planerade besök", T);
        Object page = p.call("se.jalrizo.mobile.ui.visit.VisitPage", "get");
        Object visit = page.getClass().getMethod("getVisit").invoke(page);
        assertEquals(0L, visit.getClass().getField("timeSpentOnVisit").get(visit));
    }

    @Test
    public void personInfoIsKeptSearchedAndVisitedUnplanned() throws Exception {
        Dm80StandIn s = server(0);
        phone("");
        p.login("anna", "1234");
        firstTeam("Received person info.");
        // FIRE closes the alert that the key lock is off; the inactivity call then cannot lock the
        // keys.
        p.longPress('4'); // key lock off, so the inactivity handler only stores the lists
        p.press(Phone.FIRE);
        p.call("se.jalrizo.mobile.KeyLockHandler", "onKeyInactivity");
        p.restart();
        p.waitFor("Logga in", T);
        p.press(Phone.LEFT); // picks the user from the list
        p.type("1234");
        p.press(Phone.SOFT_LEFT);
        firstTeam("Finished loading PersonInfoData.");
        p.action(p.cmd("NewUnplannedVisit"));
        p.waitFor("Skriv namn, adress eller personnummer.", T);
        p.type("ö");
        String found = p.waitFor("Karl Öberg\nKyrkvägen 7", T);
        assertFalse(found, found.contains("Greta"));
        p.press(Phone.SOFT_LEFT);
        p.waitFor("Oplanerat besök", T);
        p.press(Phone.SOFT_LEFT);
        await(s, "(Karl Öberg) started by anna");
        // Only one PersonInfo request is logged over both logins.
        assertEquals(1, count(s, "<Type>PersonInfo</Type>")); // the second login's persons came from storage
        p.press(Phone.SOFT_LEFT);
        p.press(Phone.SOFT_LEFT);
        p.waitFor("Välj minst en utförd insats.", T);
        p.press(Phone.FIRE); // closes the alert
        p.press(Phone.FIRE);
        p.press(Phone.DOWN);
        p.press(Phone.FIRE);
        p.waitFor("Info [Insatser]\n[x] Frukost\n[x] Medicin\n[ ] Tillsyn", T);
        p.press(Phone.SOFT_LEFT);
        p.press(Phone.SOFT_LEFT);
        await(s, "(Karl Öberg) serviced [S1, S2] by anna");
        await(s, "(Karl Öberg) ended by anna");
        p.action(p.cmd("ShowFinishedVisits"));
        p.waitFor("Karl Öberg\nOplanerat besök", T);
    }

    @Test
    public void alarmsAreRejectedTakenMonitoredSignedAndLeft() throws Exception {
        Dm80StandIn s = server(0);
        phone("");
        p.login("snabb", "snabb");
        p.waitFor("Inga bevakade larm.", T);
        s.command("alarm 5002");
        String alarm = p.waitFor("Ta larm  Avvisa larm", T);
        assertTrue(alarm, alarm.startsWith("Falllarm") && alarm.contains("Karl Öberg\nKyrkvägen 7")
                && alarm.contains("Ingen kontakt i högtalaren"));
        assertTrue(p.log().contains("Vibrating and playing sound."));
        p.press(Phone.SOFT_RIGHT);
        await(s, "alarm 1 Rejected");
        s.command("alarm 5002");
        p.waitFor("Ta larm", T);
        p.press(Phone.SOFT_LEFT);
        await(s, "alarm 2 Accepted");
        p.waitFor("Kvittera larm  Bevaka larm", T);
        p.press(Phone.SOFT_RIGHT);
        p.waitFor("Bevakade larm", T);
        p.waitFor("Karl Öberg\nFalllarm", T);
        // monitored alarms are loaded at login and remind MonitorReminderTimeout (2 s) after they were answered
        Thread.sleep(2000);
        logout(s);
        p.press(Phone.LEFT);
        p.type("snabb");
        p.press(Phone.SOFT_LEFT);
        p.waitFor("Karl Öberg\nFalllarm", T);
        onHandler("se.jalrizo.mobile.AlarmHandler", "checkMonitoredAlarms"); // its timer's check
        p.waitFor("Du bevakar ett larm.\nVisa larm\nTillbaka", T);
        p.press(Phone.FIRE);
        p.waitFor("[Översikt] Detaljer Besök", T);
        p.press(Phone.SOFT_LEFT);
        p.waitFor("Välj orsak\n( ) Fallolycka\n( ) Toalettbesök", T);
        p.press(Phone.DOWN);
        p.press(Phone.FIRE);
        p.press(Phone.SOFT_LEFT);
        await(s, "alarm 2 signed by snabb, reason 2 (Toalettbesök)");
        p.waitFor("Inga bevakade larm.", T);
        // a voice alarm: its call is answered, finished or failed
        s.command("alarm 5001");
        p.waitFor("Ta larm", T);
        p.press(Phone.SOFT_LEFT);
        p.waitFor("Väntar på samtal...", T);
        s.command("status CallAnswered");
        p.waitFor("Avslutades samtalet korrekt?\nJa  Nej", T);
        p.press(Phone.SOFT_LEFT);
        await(s, "alarm 3 CallFinished");
        s.command("status CallAnswered");
        p.waitFor("Avslutades samtalet korrekt?", T);
        p.press(Phone.SOFT_RIGHT);
        await(s, "alarm 3 CallFailed");
        s.command("status CallFailed");
        p.waitFor("Inget samtal kom in.", T);
        p.press(Phone.FIRE);
        p.action(p.cmd("MonitorAlarm"));
        // an alarm left unhandled rings again, and is left after a while
        s.command("alarm 5003");
        p.waitFor("Ta larm", T);
        // The arrival of this alarm already logged the sound; awaitLog only looks after this
        // marker, so only the repeated sound counts.
        p.call("se.jalrizo.mobile.EventLog", "add", "-- left alone --");
        alarmTimerTask("se.jalrizo.mobile.AlarmSoundTimerTask"); // after 20 s
        awaitLog("-- left alone --", "Vibrating and playing sound.");
        alarmTimerTask("se.jalrizo.mobile.AlarmUnhandledTimerTask"); // after 10 min
        assertFalse(p.waitFor("Bevakade larm", T).contains("Ta larm"));
        p.restart(); // the monitored and finished alarms are kept and listed
        p.waitFor("Logga in", T);
        p.press(Phone.LEFT);
        p.type("snabb");
        p.press(Phone.SOFT_LEFT);
        p.waitFor("Greta Lind\n", T);
        p.action(p.cmd("ShowFinishedAlarms"));
        p.waitFor("Avslutade larm", T);
        p.waitFor("Karl Öberg\nFalllarm", T);
    }

    @Test
    public void keepAliveReconnectAndSecondServer() throws Exception {
        Dm80StandIn second = server(0);
        // Kept now, because the next server() call overwrites port.
        int secondPort = port;
        Dm80StandIn first = server(0);
        phone("127.0.0.1:" + secondPort);
        p.login("snabb", "snabb");
        await(first, "login of snabb");
        await(second, "login of snabb");
        // Two KeepAlives show the connection stays open between requests.
        await(first, "<KeepAlive></KeepAlive>", 2); // alarm mode keeps the connection
        first.close();
        // Restarts on the same port so the app can reconnect to the address in its settings.
        first = server(port);
        await(first, "login of snabb"); // logged in again after the restart
        second.command("alarm 5002");
        p.waitFor("Ta larm", T);
        p.press(Phone.SOFT_LEFT);
        await(second, "alarm 1 Accepted"); // answered to the server that sent it
        p.waitFor("Kvittera larm  Bevaka larm", T);
        p.press(Phone.SOFT_RIGHT);
        logout(first);
        await(second, "disconnected"); // logged out from both
        // After the logout no phone is connected to the second server.
        assertTrue(second.command("alarm 5001").endsWith("sent to 0 phone(s)"));
    }

    @Test
    public void lostRefusedAndOfflineReportsAreSentAgain() throws Exception {
        Dm80StandIn s = server(0);
        phone("");
        p.login("vikarie", "vikarie");
        firstTeam("Received person info.");
        s.command("lose 1");
        p.press(Phone.SOFT_LEFT);
        p.press(Phone.SOFT_LEFT);
        // The line just before "lost it, no answer" is the request that was lost.
        String lost = s.history.get(s.history.indexOf(await(s, "lost it, no answer")) - 1);
        // Cuts from "<- " up to the next '<', the part of the line that a resend of the same
        // message repeats.
        String sent = lost.substring(lost.indexOf("<- "), lost.indexOf('<', lost.indexOf("<- ") + 3));
        await(s, sent, 2); // the same message again after RequestTimeout
        await(s, "visit 7004 (Ingrid Ek) started by vikarie");
        // a refused report waits 10 minutes in the queue
        s.command("nack 1");
        p.press(Phone.SOFT_LEFT);
        p.press(Phone.SOFT_LEFT);
        await(s, "visit 7004 (Ingrid Ek) ended");
        onHandler("se.jalrizo.mobile.TaskHandler", "checkTmQueue");
        Thread.sleep(500);
        // Half a second after the queue check, the refused report has still not been sent again.
        assertEquals(0, count(s, "serviced"));
        // Moves the app's clock 11 minutes ahead, past the 10 minutes a refused report waits.
        p.call("se.jalrizo.mobile.util.CalendarUtil", "setDiff", new Date(System.currentTimeMillis() + 11 * 60000));
        onHandler("se.jalrizo.mobile.TaskHandler", "checkTmQueue");
        await(s, "visit 7004 (Ingrid Ek) serviced [S6]");
        // reported while the server is down, sent when it is back
        s.close();
        p.waitFor("13:00\nKarl Öberg\nInköp", T);
        p.press(Phone.SOFT_LEFT);
        p.press(Phone.SOFT_LEFT);
        s = server(port);
        await(s, "login of vikarie");
        await(s, "visit 7005 (Karl Öberg) started by vikarie");
    }

    /** Gives up the login the stand-in loses: runs the primary client's response timer at once, for its 3 resends and the last time. */
    private void giveUpLogin(Dm80StandIn s, int lostBefore) throws Exception {
        Object handler = p.call("se.jalrizo.mobile.Dm80Handler", "get");
        Field client = handler.getClass().getDeclaredField("primaryClient");
        client.setAccessible(true);
        Field task = client.getType().getDeclaredField("responseTimerTask");
        task.setAccessible(true);
        // Four rounds: the login and its 3 resends, all of them lost by "lose 4".
        for (int i = 1; i <= 4; i++) {
            await(s, "lost it, no answer", lostBefore + i);
            // The loop's step is the 20 ms sleep.
            for (long end = System.currentTimeMillis() + T; task.get(client.get(handler)) == null; Thread.sleep(20)) {
                assertTrue(System.currentTimeMillis() < end); // the first is set just after the login is handed on
            }
            runTask(task.get(client.get(handler)), true);
        }
    }

    @Test
    public void unreadableStoredSessionsAndReportsLetTheLoginThrough() throws Exception {
        server(0);
        phone("");
        // One byte is not a record either store can read; the login must still go through.
        for (String store : new String[] { "SessionSettings-1751902221", "AlarmTaskMessage1040479567" }) {
            RecordStore rs = RecordStore.openRecordStore(store, true); // a record the app cannot read
            rs.addRecord(new byte[] { 1 }, 0, 1);
            rs.closeRecordStore();
        }
        p.login("larm", "larm");
        p.waitFor("Inga bevakade larm.", T);
    }

    @Test
    public void aLoginWithoutAnswerFallsBackOnlyOnTheUsersOwnStoredSettings() throws Exception {
        Dm80StandIn s = server(0);
        phone("");
        p.login("larm", "larm");
        p.waitFor("Inga bevakade larm.", T);
        logout(s);
        p.login("snabb", "snabb"); // its stored settings replace larm's
        p.waitFor("Inga bevakade larm.", T);
        logout(s);
        // After snabb's settings replaced larm's, neither user has stored settings, so the login
        // must fail instead of falling back.
        for (String user : new String[] { "larm", "anna" }) { // known without settings, then never logged in here
            p.restart();
            p.waitFor("Logga in", T);
            int lost = count(s, "lost it, no answer");
            s.command("lose 4");
            p.login(user, user.equals("anna") ? "1234" : user);
            giveUpLogin(s, lost);
            p.waitFor("Inloggningen misslyckades.", T);
            // The gathered mail must still name the user whose login failed.
            String mailed = (String) p.call("se.jalrizo.mobile.util.LogUtil", "gatherLogData"); // the event log's mail
            assertTrue(mailed, mailed.contains("User: " + user + "<BR/>"));
        }
    }

    @Test
    public void aVisitExceptedLongAgoBeforeItStartedLeavesTheFinishedVisits() throws Exception {
        Dm80StandIn s = server(0);
        phone("");
        p.login("gammal", "gammal");
        firstTeam("Received person info.");
        // The visit of 2020 is listed first.
        p.press(Phone.SOFT_LEFT); // the visit of 2020
        p.waitFor("Ingrid Ek  ", T);
        p.action(p.cmd("ShowVisitException"));
        p.waitFor("[Inställt] Missat", T);
        p.press(Phone.FIRE);
        p.press(Phone.SOFT_LEFT);
        await(s, "visit 7301 (Ingrid Ek) excepted");
        p.waitFor("Karl Öberg\nInköp", T);
        p.press(Phone.SOFT_LEFT);
        p.waitFor("Karl Öberg  ", T);
        p.press(Phone.SOFT_LEFT);
        await(s, "visit 7302 (Karl Öberg) started");
        p.press(Phone.SOFT_LEFT);
        p.waitFor("Besöket har pågått kortare än 30 sekunder.", T);
        p.press(Phone.SOFT_LEFT);
        await(s, "visit 7302 (Karl Öberg) ended");
        p.restart(); // the stored visits are loaded again, the one of 2020 deleted as old
        p.waitFor("Logga in", T);
        p.press(Phone.LEFT);
        p.type("gammal");
        p.press(Phone.SOFT_LEFT);
        team(p, 0);
        p.action(p.cmd("ShowFinishedVisits"));
        p.waitFor("Karl Öberg\nInköp", T);
    }

    @Test
    public void postsArrivingWhileARequestWaitsAreEachAcknowledged() throws Exception {
        Dm80StandIn s = server(0);
        phone("");
        p.login("snabb", "snabb");
        p.waitFor("Inga bevakade larm.", T);
        s.command("lose 2"); // the next request and its first resend, RequestTimeout 1 s
        await(s, "lost it, no answer");
        s.command("alarm 5002");
        s.command("alarm 5003");
        for (String line : s.history) {
            if (line.contains(": -> Post S")) {
                // The id is the text between "-> Post " (8 characters) and the next " <"; each
                // post must get an Ack with that id.
                await(s, "<- Ack " + line.substring(line.indexOf("-> Post ") + 8, line.indexOf(" <")) + " ");
            }
        }
    }
}
