/*
 * Checks that a tag read sent through MyMaxReader to the phone's Bluetooth address makes the
 * logged-in app show that person's planned visit and the unplanned-visit choice.
 */
package se.jalrizo.mobile.tag;

import org.junit.Test;

import se.jalrizo.mobile.Phone;
import standin.bt.MyMaxReader;

/** The phone reads tags through a MyMax reader on the radio too (see TagsTest). */
public class MyMaxTest {

    @Test
    public void readerHandsOnACardOfAPersonWithAPlannedVisit() throws Exception {
        Phone p = TagsTest.loggedIn(0);
        // The read runs on its own thread so the test thread stays free to poll the phone's screen
        // with waitFor.
        Thread reader = new Thread(() -> {
            try {
                MyMaxReader.read("0B1000000300", Phone.BT_ADDRESS, "04a1b2c3d4e5f7");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        reader.setDaemon(true);
        reader.start();
        p.waitFor("Taggen för Karl Öberg har lästs.\n10:00 Dusch\nNytt oplanerat besök", 3 * TagsTest.T);
    }
}
