package se.jalrizo.mobile.lock;

import java.net.ServerSocket;

import org.junit.Test;

import se.calbevel.phone.TestPhone;
import se.jalrizo.mobile.Phone;
import standin.calbevel.IntegrationServer;
import standin.calbevel.LockDevice;
import standin.dm80.Dm80StandIn;

/** The door commands in the app, behind a logged-in DM80 session, with the phone registered and a stand-in lock in range. */
public class CalbevelLocksTest {

    private static final long T = 10000;
    private static final String DATA = "stubs/standin/calbevel/calbevel.txt";

    @Test(timeout = 60000)
    public void theLockSearchOffersThePlannedVisitWhoseStartUnlocksTheDoorThenTheVisitPageLocksIt() throws Exception {
        IntegrationServer server = new IntegrationServer(DATA, 0);
        TestPhone.radio();
        LockDevice lock = LockDevice.start(DATA, "00A096000502"); // Karl Öberg's door
        final int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        System.setIn(new java.io.ByteArrayInputStream(new byte[0])); // the DM80 stand-in reads no commands here
        Thread dm80 = new Thread(() -> {
            try {
                Dm80StandIn.main(new String[] {"--port", "" + port, "--control", "" + (port + 1)});
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        dm80.setDaemon(true);
        dm80.start();

        Phone p = Phone.start();
        p.waitFor("Inställningar", T);
        p.type("127.0.0.1:" + port);
        p.press(Phone.DOWN);
        p.press(Phone.DOWN);
        p.type("0701234567");
        p.press(Phone.SOFT_LEFT);
        p.waitFor("Logga in", T);
        TestPhone.register("http://127.0.0.1:" + server.port());
        p.restart();
        p.waitFor("Logga in", T);
        p.press(Phone.RIGHT); // Annan användare
        p.type("anna");
        p.press(Phone.DOWN);
        p.type("1234");
        p.press(Phone.SOFT_LEFT);
        p.waitFor("Välj grupp", T);
        p.press(Phone.SOFT_LEFT);
        p.waitFor("Planerade besök", T);
        Object calbevel = p.call("se.jalrizo.mobile.lock.CalbevelHandler", "get");
        while (!(Boolean) calbevel.getClass().getMethod("isLoggedIn").invoke(calbevel)) {
            Thread.sleep(100);
        }

        p.action(p.cmd("SearchForLocks"));
        p.waitFor("Karl Öberg\n10:00 Dusch\nNytt oplanerat besök", 30000);
        p.press(Phone.FIRE); // the planned visit
        while (lock.isLocked()) {
            Thread.sleep(100);
        }
        p.waitFor("Avsluta besök", T);
        p.press(Phone.SOFT_RIGHT); // Dölj, Lås upp dörren, Lås dörren, ...
        p.press(Phone.DOWN);
        p.press(Phone.DOWN);
        p.press(Phone.FIRE); // Lås dörren
        while (!lock.isLocked()) {
            Thread.sleep(100);
        }
    }
}
