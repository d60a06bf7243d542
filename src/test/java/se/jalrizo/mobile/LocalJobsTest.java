/*
 * Tests of the app that need no server: each one starts the real MIDlet through Phone, drives it
 * with key presses, long presses and menu commands, then waits for text on the screen or in the
 * event log. A start without a stored phone number opens the settings page, so tests that must
 * reach the login page first go through startWithSettings. Some steps call app methods by class
 * and name, or read a static field by reflection, to reach what no key can trigger.
 */
package se.jalrizo.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.TimerTask;

import org.junit.Test;

/** The jobs that need no server, driven through the real MIDlet (see Phone). */
public class LocalJobsTest {

    /**
     * The wait limit for every waitFor here, shared with Phone.
     */
    private static final long T = Phone.T;

    /** Fills in the first start's settings page and saves it. */
    private static Phone startWithSettings(String... jad) throws Exception {
        // Settings saves these two addresses and a phone number (0701234567, as the restart check
        // below shows), which is what makes the next start open Logga in.
        return Phone.start(jad).settings("127.0.0.1:5000", "127.0.0.1:5001");
    }

    @Test
    public void settingsAreSavedAndKeptOverARestart() throws Exception {
        // A first start has nothing stored, so the settings page shows empty fields.
        String first = Phone.start().waitFor("Inställningar", T);
        assertTrue(first, first.contains("Serveradress\n[]\n[]\nMitt telefonnummer\n[]") && first.endsWith("Spara  Tillbaka"));
        Phone p = startWithSettings();
        // The restart keeps the storage, so the saved values must show up again on the settings
        // page.
        p.restart();
        p.waitFor("Logga in", T);
        p.press(Phone.SOFT_RIGHT);
        // The first menu item is Inställningar.
        p.press(Phone.FIRE); // Inställningar
        String s = p.waitFor("[127.0.0.1:5000]\n[127.0.0.1:5001]\nMitt telefonnummer\n[0701234567]", T);
        assertFalse(s, s.contains("Logga in"));
    }

    @Test
    public void withoutAPhoneNumberTheSettingsPageComesBack() throws Exception {
        Phone p = Phone.start();
        p.waitFor("Inställningar", T);
        p.type("127.0.0.1:5000");
        // Saving with only an address still leads on to Logga in, but the phone number stays
        // empty, so the restart opens the settings page again.
        p.press(Phone.SOFT_LEFT);
        p.waitFor("Logga in", T);
        p.restart();
        p.waitFor("Inställningar", T);
    }

    @Test
    public void startMode1StartsWithTheAlarmSound() throws Exception {
        Phone p = startWithSettings();
        // Start mode 1 is stored before the restart; the event log (long press 8) must then hold
        // both the alarm sound's player and the login page.
        p.call("se.jalrizo.mobile.storage.AppStartModeStorage", "setAppStartMode", 1);
        p.restart();
        p.longPress('8');
        String s = p.waitFor("Creating audio player for: /snd/alarm.wav", T);
        assertTrue(s, s.contains("Showing LoginPage"));
    }

    @Test
    public void aboutShowsTheVersionFromTheJad() throws Exception {
        Phone p = startWithSettings("MIDlet-Version: 2.5.1");
        p.press(Phone.SOFT_RIGHT);
        p.press(Phone.DOWN);
        p.press(Phone.DOWN);
        p.press(Phone.FIRE); // Om
        p.waitFor("Version 2.5.1", T);
    }

    @Test
    public void titleBarClockIsUpdatedAtTheMinuteChange() throws Exception {
        // Waits until second 2 to 50, so the title bar's next run lies on the coming minute. For
        // example, a run due at 10:31:00.400 gives next % 60000 = 400, which is below 2000.
        while (LocalTime.now().getSecond() < 2 || LocalTime.now().getSecond() > 50) {
            Thread.sleep(200);
        }
        Phone p = Phone.start();
        // TitleBar is loaded through the MIDlet's own class loader, and its field is static, hence
        // f.get(null).
        Field f = p.call("se.jalrizo.mobile.TmMIDlet", "get").getClass().getClassLoader()
                .loadClass("se.jalrizo.mobile.ui.TitleBar").getDeclaredField("timerTask");
        f.setAccessible(true);
        long next = ((TimerTask) f.get(null)).scheduledExecutionTime();
        assertTrue(new java.util.Date(next).toString(), next % 60000 < 2000);
    }

    @Test
    public void eventLogPageListsWhatWasLogged() throws Exception {
        Phone p = Phone.start();
        p.longPress('8');
        String s = p.waitFor("Event Log", T);
        assertTrue(s, s.indexOf("Showing EventLogPage") < s.indexOf("Showing SettingsPage"));
    }

    @Test
    public void keyLockTogglesAndUnlocksWithStarThenRight() throws Exception {
        Phone p = Phone.start();
        p.longPress('4');
        p.waitFor("Knapplåset är avstängt.", T);
        p.press(Phone.FIRE);
        p.longPress('4');
        p.waitFor("Knapplåset är påslaget.", T);
        p.press(Phone.FIRE);
        // Called directly, as after a spell without key presses while the lock is on.
        p.call("se.jalrizo.mobile.KeyLockHandler", "onKeyInactivity");
        p.waitFor("Knapparna är låsta. Tryck * för att låsa upp.", T);
        // The right soft key alone does not unlock; after * it does, and the prompt is gone.
        p.press(Phone.SOFT_RIGHT);
        p.press(Phone.STAR);
        p.waitFor("Tryck på höger knapp för att låsa upp.\nLås upp", T);
        p.press(Phone.SOFT_RIGHT);
        String s = p.screen();
        assertFalse(s, s.contains("Tryck"));
    }

    @Test
    public void resetStorageKeepsTheSettings() throws Exception {
        Phone p = startWithSettings();
        // After the reset and restart, long press 4 again reports the lock off, so the lock was
        // back on, while Logga in shows that the settings were kept.
        p.longPress('4'); // key lock off: a stored setting that the reset deletes
        p.press(Phone.FIRE);
        p.longPress('7');
        p.waitFor("Vill du radera all sparad data?\nJa  Nej", T);
        p.press(Phone.SOFT_LEFT);
        p.restart();
        p.waitFor("Logga in", T);
        p.longPress('4');
        p.waitFor("Knapplåset är avstängt.", T);
    }

    @Test
    public void callPageHandsTheNumberToThePlatform() throws Exception {
        Phone p = Phone.start();
        p.longPress('0');
        p.waitFor("Ring", T);
        p.type("0701112233");
        p.press(Phone.SOFT_LEFT);
        // The number reaches the platform as a tel: request.
        assertEquals(Arrays.asList("tel:0701112233"), p.platformRequests);
    }

    @Test
    public void hideApplicationIsHandedToTheDisplay() throws Exception {
        Phone p = Phone.start();
        p.action(p.cmd("HideApplication"));
        p.longPress('8');
        p.waitFor("Hiding the application.", T);
    }

    @Test
    public void exitEndsTheApp() throws Exception {
        Phone p = startWithSettings();
        p.press(Phone.SOFT_RIGHT);
        p.press(Phone.DOWN);
        // Avsluta is the second menu item.
        p.press(Phone.FIRE); // Avsluta
        assertFalse(p.isRunning());
    }
}
