package se.jalrizo.mobile;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

import standin.dm80.Dm80StandIn;

/** The app's own test modes (JAD property TestMode) run to success against a DM80 stand-in. */
public class TestModesTest {

    /** A user with one planned visit, so the visit scenario's fixed waits (11 s a visit) stay short. */
    private static final String USER = "\n[user prov]\nPassword = prov\nPersonnelID = 1006\nApplication = Action\n"
            + "Teams = 20\n[visit 7101]\nUser = prov\nPerson = 194002029012\nVisitName = Tillsyn\n"
            + "StartDateTime = 09:00\nDuration = 10\nServices = S3\n";

    /** Starts the app in the test mode as the user and waits until the scenario logs its end. */
    private static void run(int port, String mode, String user) throws Exception {
        // TestUser and TestPwd are the same on purpose: USER's password equals its name.
        Phone p = Phone.start("MIDlet-Version: 1.0.0", "TestMode: " + mode, "DM80-1: 127.0.0.1:" + port,
                "PhoneNumber: 0701234567", "LogReceivedData: false", "TestUser: " + user, "TestPwd: " + user,
                "TestRuns: 1");
        // The limit is 60 s rather than T, because the scenarios include fixed waits.
        long end = System.currentTimeMillis() + 60000;
        // This polls the log every 20 ms. The log keeps only its last 30 lines, so the result line
        // must be read before it scrolls out.
        for (String s = ""; !s.contains("TEST: " + mode + " SUCCEEDED"); Thread.sleep(20)) {
            s = p.log();
            if (s.contains("TEST: " + mode + " FAILED") || System.currentTimeMillis() > end) {
                fail(mode + " did not succeed: " + s);
            }
        }
    }

    @Test
    public void alarmAndVisitScenariosSucceed() throws Exception {
        Path data = Files.createTempFile("dm80", ".txt");
        data.toFile().deleteOnExit();
        Files.write(data, (new String(Files.readAllBytes(Paths.get("stubs/standin/dm80/dm80.txt")),
                StandardCharsets.UTF_8) + USER).getBytes(StandardCharsets.UTF_8));
        Dm80StandIn s = new Dm80StandIn(data.toString());
        try {
            int port = s.listen(0);
            run(port, "AlarmTest_LoginReasonList", "larm");
            run(port, "VisitTest_LoginStartStop", "prov");
            // The history holds the visit events from both runs, read after the second has
            // succeeded.
            String history = String.join("\n", s.history);
            assertTrue(history, history.contains("visit 7101 (Ingrid Ek) started by prov")
                    && history.contains("visit 7101 (Ingrid Ek) ended by prov"));
        } finally {
            s.close();
        }
    }
}
