package se.jalrizo.mobile.tag;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.contactless.DiscoveryManager;

import org.junit.Test;

import se.jalrizo.mobile.Dm80JobsTest;
import se.jalrizo.mobile.Phone;
import standin.bt.Tags;
import standin.dm80.Dm80StandIn;

/**
 * Tags through the app (see Phone): Bluetooth tags on the radio, touches through the
 * JSR-257 stand-in; persons, visits and the tags' ids (RFID) from the DM80 stand-in's dm80.txt.
 */
public class TagsTest {

    static final long T = Phone.T;

    /** The DM80 stand-in; the app started, anna logged in to the team on that row. */
    static Phone loggedIn(int teamRow) throws Exception {
        int port = new Dm80StandIn("stubs/standin/dm80/dm80.txt").listen(0);
        Phone p = Phone.start().settings("127.0.0.1:" + port, "");
        p.login("anna", "1234");
        Dm80JobsTest.team(p, teamRow);
        String log = "";
        // Polls the log for up to T; a failed assert shows the log read so far.
        for (long end = System.currentTimeMillis() + T; !log.contains("Received person info."); Thread.sleep(100)) {
            assertTrue(log, System.currentTimeMillis() < end);
            log = p.log();
        }
        return p;
    }

    @Test
    public void searchFindsNothingThenAnUnknownTagWithALowBatteryThenOneOfAPersonWithPlannedVisits() throws Exception {
        Phone p = loggedIn(0);
        p.press(1 << 12); // 3
        p.waitFor("Söker efter taggar...", T);
        p.waitFor("Inga taggar hittades.", 2 * T); // after the search's 15 s
        p.press(Phone.FIRE);
        Tags.in("00A096000202");
        p.press(1 << 12);
        p.waitFor("Taggens batteri är svagt.\nStäng", 3 * T);
        // If the popup shows while this page is open, the popup is on top and ends the screen
        // text.
        String s = p.waitFor("Okänd tagg 00A096000202 har lästs.\nNytt oplanerat besök\nTillbaka", T);
        boolean alertOnTop = s.endsWith("Stäng"); // the name comes while the popup is being shown
        if (alertOnTop) {
            p.press(Phone.FIRE);
        }
        p.press(Phone.DOWN);
        p.press(Phone.FIRE); // Tillbaka
        // Either way, one FIRE closes the low-battery popup, before or after leaving the tag's
        // page.
        if (!alertOnTop) {
            p.press(Phone.FIRE);
        }
        Tags.out("00A096000202");
        Tags.in("00A096000201");
        p.press(1 << 12);
        s = p.waitFor("Taggen för Greta Lind har lästs.\n08:00 Morgonbesök\n19:00 Kvällsbesök\nNytt oplanerat besök", 3 * T);
        // Neither the unknown-tag text nor the battery popup of the first tag may remain on the
        // screen.
        assertFalse(s, s.contains("Okänd") || s.contains("batteri"));
    }

    @Test
    public void touchOfAKnownPersonsTagWithoutPlannedVisitsOffersAnUnplannedVisit() throws Exception {
        Phone p = loggedIn(1);
        DiscoveryManager.touch("04a1b2c3d4e5f8");
        p.waitFor("Taggen för Ingrid Ek har lästs.\nNytt oplanerat besök\nTillbaka", T);
        p.press(Phone.FIRE);
        p.waitFor("Ingrid Ek  ", T);
        p.waitFor("Oplanerat besök\n", T);
    }
}
