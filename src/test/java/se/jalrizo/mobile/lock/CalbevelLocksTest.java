package se.jalrizo.mobile.lock;

import org.junit.Test;

import se.calbevel.phone.TestPhone;
import se.jalrizo.mobile.Phone;
import standin.bt.Radio;
import standin.calbevel.IntegrationServer;
import standin.calbevel.LockDevice;
import standin.dm80.Dm80StandIn;

/** The door commands in the app, behind a logged-in DM80 session, with the phone registered and a stand-in lock in range. */
public class CalbevelLocksTest {

    /**
     * Each wait below takes T as its limit, except the 30 s lock search.
     */
    private static final long T = Phone.T;
    private static final String DATA = "stubs/standin/calbevel/calbevel.txt";

    @Test(timeout = 180000)
    public void theLockSearchOffersThePlannedVisitWhoseStartUnlocksTheDoorThenTheVisitPageLocksIt() throws Exception {
        // The polling loops in this test have no limit of their own; the 180 s test timeout ends
        // them if a state never comes.
        IntegrationServer server = new IntegrationServer(DATA, 0);
        Radio.inProcess(Phone.BT_ADDRESS);
        LockDevice lock = LockDevice.start(DATA, "00A096000502"); // Karl Öberg's door
        int port = new Dm80StandIn("stubs/standin/dm80/dm80.txt").listen(0);
        Phone p = Phone.start().settings("127.0.0.1:" + port, "");
        TestPhone.register("http://127.0.0.1:" + server.port());
        p.restart();
        p.waitFor("Logga in", T);
        p.login("anna", "1234");
        p.waitFor("Välj grupp", T);
        p.press(Phone.SOFT_LEFT);
        p.waitFor("Planerade besök", T);
        Object calbevel = p.call("se.jalrizo.mobile.lock.CalbevelHandler", "get");
        // The handler is fetched through the app by name, so its state is read by reflection.
        while (!(Boolean) calbevel.getClass().getMethod("isLoggedIn").invoke(calbevel)) {
            Thread.sleep(100);
        }

        p.action(p.cmd("SearchForLocks"));
        p.waitFor("Karl Öberg\n10:00 Dusch\nNytt oplanerat besök", 30000);
        p.press(Phone.FIRE); // the planned visit
        while (lock.isLocked()) {
            Thread.sleep(100);
        }
        // Waiting only for the unlocked lock is not enough; the lock command is sent only after
        // the unlock session has ended.
        while (!p.log().contains("Unlock completed.")) {
            Thread.sleep(100); // the door can be locked once the unlock session has ended
        }
        p.waitFor("Avsluta besök", T);
        p.press(Phone.SOFT_RIGHT); // Dölj, Lås upp dörren, Lås dörren, ...
        // Two steps down from Dölj reach the third entry, so a change in the menu's order breaks
        // this.
        p.press(Phone.DOWN);
        p.press(Phone.DOWN);
        p.press(Phone.FIRE); // Lås dörren
        while (!lock.isLocked()) {
            Thread.sleep(100);
        }
    }
}
