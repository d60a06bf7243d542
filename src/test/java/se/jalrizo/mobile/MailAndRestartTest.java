package se.jalrizo.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * Mailing the event log through the SMTP stand-in (the code's host names point here
 * through src/test/resources/hosts), and the automatic restart after a login (see Phone).
 */
public class MailAndRestartTest {

    private static final long T = Phone.T;

    interface Main {
        void run() throws Exception;
    }

    private static void daemon(Main main) {
        Thread t = new Thread(() -> {
            try {
                main.run();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.setDaemon(true);
        t.start();
    }

    @Test
    public void eventLogIsMailedThroughTheNextHostWhenTheFirstRefuses() throws Exception {
        Phone p = Phone.start("MIDlet-Version: 2.5.1").settings("127.0.0.1:5000", "");
        p.longPress('9');
        p.waitFor("Vill du skicka händelseloggen?\nJa  Nej", T);
        p.press(Phone.SOFT_LEFT);
        p.waitFor("Det gick inte att skicka.", T); // no SMTP server listens yet
        File dir = Files.createTempDirectory("mail").toFile();
        daemon(() -> standin.smtp.SmtpStandIn.main(new String[] { dir.getPath() }));
        for (long end = System.currentTimeMillis() + T; ; Thread.sleep(50)) {
            try (Socket s = new Socket("127.0.0.1", 25)) {
                break;
            } catch (java.io.IOException e) {
                assertTrue(System.currentTimeMillis() < end);
            }
        }
        // FIRE dismisses the failure message so that the long press opens the prompt again.
        p.press(Phone.FIRE);
        p.longPress('9');
        p.press(Phone.SOFT_LEFT);
        File f = new File(dir, "mail-1.eml");
        // The loop gives up after T; if the file is still missing, readAllBytes throws instead of
        // the test hanging.
        for (long end = System.currentTimeMillis() + T; !f.exists() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
        }
        String m = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        assertTrue(m, m.contains("DM80-1: 127.0.0.1:5000<BR/>") && m.contains("Phone No: 0701234567<BR/>")
                && m.contains("Application Version: 2.5.1<BR/>"));
        assertTrue(m, m.contains("Failed to send mail through smtprelay1.telia.com<br/>")
                && m.endsWith("Sending mail through smtp.euromail.se</body></html>\r\n"));
        // charset continues the Content-Type header, and the headers end there
        assertTrue(m, m.contains("Content-Type: text/html;\r\n\tcharset=\"UTF-8\";\r\n\r\n<html>"));
    }

    /** Logs in as anna and waits for her team list. */
    private static void login(Phone p) throws Exception {
        p.login("anna", "1234");
        p.waitFor("Välj grupp", T);
    }

    @Test
    public void afterALoginWithAutoRestartTheNextStartSoundsTheAlarmUntilLogout() throws Exception {
        File data = File.createTempFile("dm80", ".txt");
        // If the data no longer contains "AutoRestartEnabled = false", replace changes nothing and
        // the test fails at a later wait.
        Files.write(data.toPath(), new String(Files.readAllBytes(Paths.get("stubs/standin/dm80/dm80.txt")), StandardCharsets.UTF_8)
                .replace("AutoRestartEnabled = false", "AutoRestartEnabled = true").getBytes(StandardCharsets.UTF_8));
        int port = new standin.dm80.Dm80StandIn(data.getPath()).listen(0);
        Phone p = Phone.start("MIDlet-Version: 2.5.1").settings("127.0.0.1:" + port, "");
        login(p);
        p.longPress('8');
        // the host (MicroEmulator) has no alarm push: registerAlarm throws ConnectionNotFoundException
        p.waitFor("Failed scheduling midlet.", T);
        p.restart(); // start mode 1
        p.longPress('8');
        p.waitFor("Creating audio player for: /snd/alarm.wav", T);
        p.press(Phone.SOFT_RIGHT); // Tillbaka
        login(p);
        p.press(Phone.SOFT_RIGHT); // Avbryt: logs out, start mode 2
        p.waitFor("Logga in", T);
        p.restart(); // the restart the logout called off: the app ends at once
        assertFalse(p.isRunning());
        p.restart(); // start mode 0
        p.longPress('8');
        String s = p.waitFor("Showing LoginPage", T);
        // After start mode 0 there must be no alarm sound and no self-destroy before the login
        // page.
        assertFalse(s, s.contains("alarm.wav") || s.contains("Finished destroying."));
    }
}
