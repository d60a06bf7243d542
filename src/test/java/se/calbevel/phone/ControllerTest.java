package se.calbevel.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import se.calbevel.phone.core.data.CareTakerLockItem;
import standin.bt.Radio;
import standin.calbevel.IntegrationServer;
import standin.calbevel.LockDevice;

/** The library's jobs through Controller, as CalbevelHandler joins it, against the stand-ins and their data. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ControllerTest {

    private static final String DATA = "stubs/standin/calbevel/calbevel.txt";
    /**
     * Static and shared: an event a test leaves unread becomes the first one the next test reads.
     */
    private static final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
    private static IntegrationServer server;
    private static LockDevice lock502;
    private static LockDevice lock503;
    private static Controller ctrl;

    @BeforeClass
    public static void registeredPhoneWithLocks() throws Exception {
        // The port the server reports through port() goes into the service URL written by
        // TestPhone.register.
        server = new IntegrationServer(DATA, 0);
        // Must come before register, which writes through Model into the record stores that start
        // installs.
        TestPhone.start();
        TestPhone.register("http://127.0.0.1:" + server.port());
        lock502 = LockDevice.start(DATA, "00A096000502");
        lock503 = LockDevice.start(DATA, "00A096000503");
        ctrl = new Controller();
        ctrl.setEventHandler(new EventHandler() {
            public void onComplete(Event e) {
                // Only LOCK_FOUND events carry their message, so the search test's "12 502" is
                // that code followed by the lock's message.
                events.add(e.getCode() + (e.getCode() == API.LOCK_FOUND ? " " + e.getMsg() : ""));
            }
            public void onError(Event e) {
                // Errors keep only their code, which is why every failure this class expects is a
                // bare negative number.
                events.add(String.valueOf(e.getCode()));
            }
        });
    }

    private static String next() throws InterruptedException {
        // The 30 s poll gives null when nothing comes, and the assertion turns that into a failure
        // well inside the 60 s test timeout.
        String e = events.poll(30, TimeUnit.SECONDS);
        assertNotNull("no event", e);
        return e;
    }

    @Test(timeout = 60000)
    public void a_beforeLoginNothingOpens() throws Exception {
        // Runs first by name, before any login, so unlocking and the UI call each give one error
        // event and no caretakers exist yet.
        ctrl.unlock("502");
        assertEquals("-12", next());
        ctrl.appHasLockedUI(false);
        assertEquals("-11", next());
        assertTrue(ctrl.getCareTakers().isEmpty());
    }

    @Test(timeout = 60000)
    public void b_loginUpdatesTheKeyData() throws Exception {
        // A wrong password gives exactly one event; the right one gives two, 3 then 11, in that
        // order.
        ctrl.login("anna", "wrong");
        assertEquals("-11", next());
        ctrl.login("anna", "ODFkYzliZGI1MmQwNGRjMjAwMzZkYmQ4MzEzZWQwNTU=");
        assertEquals("3", next());
        assertEquals("11", next());
        Vector cts = ctrl.getCareTakers();
        assertEquals(3, cts.size());
        assertEquals("Karl Öberg", ((CareTakerLockItem) cts.elementAt(0)).getCareTakerName());
        // After login, toggling the UI lock yields no event, unlike before login where false gave
        // -11.
        ctrl.appHasLockedUI(true);
        ctrl.appHasLockedUI(false);
        // Checked at once: it holds only because every earlier event was taken by next().
        assertTrue(events.isEmpty());
    }

    @Test(timeout = 60000)
    public void c_updateKeyData() throws Exception {
        ctrl.updateKeyData();
        assertEquals("3", next());
        assertEquals("11", next());
    }

    @Test(timeout = 60000)
    public void d_searchFindsTheCaretakersOfTheLocksInRange() throws Exception {
        ctrl.searchForLocks();
        Set<String> found = new HashSet<String>();
        // Found locks may come in any order, so they are gathered into a set until the 13 event
        // ends the search.
        for (String e = next(); !e.equals("13"); e = next()) {
            found.add(e);
        }
        assertEquals(new HashSet<String>(Arrays.asList("12 502", "12 503")), found);
    }

    @Test(timeout = 60000)
    public void d_searchRightAfterTheStartIsDone() throws Exception {
        final BlockingQueue<Integer> codes = new LinkedBlockingQueue<Integer>();
        // Uses its own Controller and queue so the shared queue is untouched, and the loop below
        // skips any codes before SEARCH_COMPLETE.
        synchronized (LocalDevice.class) { // Bluetooth is slow to start: the search thread is not waiting yet
            Controller c = new Controller();
            c.setEventHandler(new EventHandler() {
                public void onComplete(Event e) { codes.add(e.getCode()); }
                public void onError(Event e) { codes.add(e.getCode()); }
            });
            c.searchForLocks();
        }
        Integer e;
        do {
            e = codes.poll(30, TimeUnit.SECONDS);
            assertNotNull("no search", e);
        } while (e != API.SEARCH_COMPLETE);
    }

    @Test(timeout = 60000)
    public void e_unlockAndLock() throws Exception {
        // Each event is followed by a check of the LockDevice's own state, so the command reached
        // the lock and was not only reported.
        ctrl.unlock("502");
        assertEquals("1", next());
        assertFalse(lock502.isLocked());
        ctrl.lock("502");
        assertEquals("2", next());
        assertTrue(lock502.isLocked());
        ctrl.unlock("503"); // not in the lock's key list: pass-through
        assertEquals("1", next());
        assertFalse(lock503.isLocked());
        // Each line is searched in the whole log, so they may reach the server in any order.
        awaitReceived("action 1 lock 00A096000502", "action 14 lock 00A096000503", "action 0 lock 00A096000503",
                "seeds of lock 00A096000503");
        ctrl.onScheduledEvent(SchedulerListener.UPLOAD_DATA); // as the scheduler does: the locks' logs go up
        awaitReceived("log file 00A096000502.DAT", "log file 00A096000503.DAT");
        // With 501 not in range, the failure is a single -1 event.
        ctrl.unlock("501"); // no such lock in range
        assertEquals("-1", next());
    }

    @Test(timeout = 60000)
    public void f_cancelWebRequest() throws Exception {
        // The request is started, given a second to reach the server, then cancelled while the
        // server's monitor is still held, so -4 can only come from the cancel.
        synchronized (server) { // the server keeps the next request waiting
            ctrl.updateKeyData();
            Thread.sleep(1000);
            ctrl.cancelWebRequest();
            assertEquals("-4", next());
        }
        ctrl.updateKeyData(); // answered after the one held: the client works on, and the server is done with both
        assertEquals("3", next());
        assertEquals("11", next());
    }

    @Test(timeout = 60000)
    public void g_withoutTheServerATemporaryKeyOpensOnlyAsOftenAsItAllows() throws Exception {
        // The server stays stopped for g and h.
        server.stop();
        ctrl.unlock("503");
        assertEquals("1", next()); // no pass-through: the temporary key (one use) opened, and no refusal came first
        assertEquals("-2", next()); // the events could not be uploaded
        ctrl.lock("503");
        assertEquals("-7", next()); // no key left: access denied, and the session ends there
        // The 3 s poll must give null: any further event would fail here.
        assertNull(events.poll(3, TimeUnit.SECONDS)); // no more commands sent on it, so no other error
        assertFalse(lock503.isLocked());
    }

    @Test(timeout = 60000)
    public void h_aLockWhoseAnswersCarryNoDataEndsInACommunicationError() throws Exception {
        final CountDownLatch on = new CountDownLatch(1);
        // Plays lock 501 in a thread, opening an RFCOMM service under the UUID the phone searches
        // for.
        Thread lock501 = new Thread(() -> { // acknowledges each frame, with no data
            try {
                Radio.device("00A096000501");
                LocalDevice.getLocalDevice();
                StreamConnectionNotifier n = (StreamConnectionNotifier) Connector.open(
                        "btspp://localhost:" + new UUID("CA1BE7E1", false) + ";name=Calbevel lock");
                // Counted down only once the notifier is open, so the unlock cannot start before
                // the service exists.
                on.countDown();
                StreamConnection c = n.acceptAndOpen();
                DataInputStream in = c.openDataInputStream();
                OutputStream out = c.openOutputStream();
                while (true) {
                    byte[] h = new byte[8];
                    in.readFully(h);
                    // Bytes 1-2 are the frame's whole length, little-endian and counting the
                    // 8-byte header; a 24-byte frame leaves 16 bytes to read here.
                    in.readFully(new byte[(h[1] & 255) + ((h[2] & 255) << 8) - 8]);
                    // A 9-byte answer: 0x80, length 9, four zeros, checksum 0x80 + 9 = 0x89 over
                    // the first seven bytes, then the echoed command byte and no data.
                    out.write(new byte[] {(byte) 0x80, 9, 0, 0, 0, 0, 0, (byte) 0x89, h[0]});
                    out.flush();
                }
            } catch (Exception e) {
                // the phone has gone
            }
        });
        // Daemon, so its endless loop cannot keep the JVM alive once the class is done.
        lock501.setDaemon(true);
        lock501.start();
        on.await();
        ctrl.unlock("501");
        assertEquals("-8", next()); // the session fails on the lock's short answer
    }

    private static void awaitReceived(String... lines) throws InterruptedException {
        for (String line : lines) {
            // Has no timeout of its own; it polls every 100 ms and relies on the test's 60 s
            // timeout to stop.
            while (!server.received.toString().contains(line)) {
                Thread.sleep(100);
            }
        }
    }
}
