package se.jalrizo.mobile.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import se.calbevel.phone.TestPhone;
import se.jalrizo.mobile.Phone;
import standin.calbevel.LicenceService;

/** Registering a Calbevel licence key on the settings page, against the licence service stand-in (it refuses all). */
public class CalbevelLicenceTest {

    private static final long T = Phone.T;
    private static LicenceService licence;

    @BeforeClass
    public static void licenceService() throws Exception {
        licence = new LicenceService(new File("target/licence"), 443);
        // Set before any test starts the app, so its first TLS connection already uses this store.
        System.setProperty("javax.net.ssl.trustStore", licence.trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
    }

    @AfterClass
    public static void stop() {
        licence.stop();
    }

    /** The first start's settings page with a phone number and the key typed in, saved. */
    private static Phone saveSettingsWithKey(String key) throws Exception {
        Phone p = Phone.start();
        p.waitFor("Inställningar", T);
        p.type("127.0.0.1:5000");
        p.press(Phone.DOWN);
        // Two DOWNs leave the second server field empty, unlike Phone.settings, which types into
        // it.
        p.press(Phone.DOWN);
        p.type("0701234567");
        p.press(Phone.DOWN);
        p.type(key);
        p.press(Phone.SOFT_LEFT);
        return p;
    }

    @Test
    public void aKeyIsRefusedByTheLicenceServiceAndTheAppStaysUnregistered() throws Exception {
        Phone p = saveSettingsWithKey("1234567812345678");
        p.waitFor("Licensnyckeln \u00e4r ogiltlig.", T);
        // The service records the key grouped in fours, so 1234567812345678 appears as
        // 1234-5678-1234-5678.
        assertTrue(licence.refused.toString(), licence.refused.get(0).startsWith("key 1234-5678-1234-5678 phone "
                + TestPhone.ADDRESS + " ("));
        p.restart();
        p.waitFor("Logga in", T);
        p.press(Phone.SOFT_RIGHT);
        p.press(Phone.FIRE); // Inställningar
        // An empty key field after the restart shows that the refused key was not saved.
        p.waitFor("Calbevel-licensnyckel\n[]", T);
        assertEquals(1, licence.refused.size());
    }

    @Test
    public void aTooShortKeyIsRefusedWithoutACall() throws Exception {
        // The count is taken first because the other test may already have added a refusal.
        int calls = licence.refused.size();
        Phone p = saveSettingsWithKey("12345678");
        p.waitFor("Licensnyckeln ska vara 16 tecken l\u00e5ng.", T);
        // Waits a second so that a late call would still show up in the count.
        Thread.sleep(1000);
        assertEquals(calls, licence.refused.size());
    }
}
