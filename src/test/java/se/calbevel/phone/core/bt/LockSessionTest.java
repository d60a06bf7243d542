/*
 * Runs a LockSession over piped streams in place of a Bluetooth connection, with the test thread
 * playing the lock. Each frame the session writes is read and its 8-byte header checked against a
 * value computed from the ten seed bytes. Answers are then written back, and the listener's
 * callbacks are read from the results queue.
 */
package se.calbevel.phone.core.bt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.io.StreamConnection;

import org.junit.Test;

import se.calbevel.phone.TestPhone;
import se.calbevel.phone.core.data.Model;

public class LockSessionTest {

    private final BlockingQueue<String> results = new LinkedBlockingQueue<String>();

    @Test(timeout = 20000)
    public void framesCarryLengthIpCoderChecksumAndTheLocksNextSeeds() throws Exception {
        TestPhone.start();
        final PipedOutputStream phoneOut = new PipedOutputStream();
        // Wired crosswise: what the session writes to phoneOut is read from lockIn, and what is
        // written to lockOut reaches the session through phoneIn.
        final PipedInputStream phoneIn = new PipedInputStream(1024);
        DataInputStream lockIn = new DataInputStream(new PipedInputStream(phoneOut, 1024));
        OutputStream lockOut = new PipedOutputStream(phoneIn);
        StreamConnection conn = new StreamConnection() {
            public InputStream openInputStream() { return phoneIn; }
            public OutputStream openOutputStream() { return phoneOut; }
            public DataInputStream openDataInputStream() { return null; }
            public DataOutputStream openDataOutputStream() { return null; }
            public void close() { }
        };
        LockSession session = new LockSession(new SecureProtocolListener() {
            public void handleCommandDone(int cmd) { results.add("done " + cmd); }
            public void handleCommandFailed(int cmd, int err) { results.add("failed " + cmd + " " + err); }
        }, new Model("001122334455", "1", false), conn, "AABBCCDDEEFF");
        // phone address bytes 2-5, lock address bytes 2-5, then the two seed bytes of the last answer
        int[] seed = {0x22, 0x33, 0x44, 0x55, 0xCC, 0xDD, 0xEE, 0xFF, 0, 0};

        Thread.sleep(500); // as Client does: the session thread first gets to wait for a command
        session.sendData("anna@@@@@@".getBytes());
        session.sendCommand((byte) 0x19);
        // The login frame is 24 bytes: the 8-byte header, the phone's address 001122334455, then
        // the data sent before the command.
        byte[] login = frame(lockIn, 0x19, 24, seed);
        assertArrayEquals(new byte[] {0, 0x11, 0x22, 0x33, 0x44, 0x55, 'a', 'n', 'n', 'a'}, Arrays.copyOfRange(login, 8, 18));
        // The good answer hands the session 0x5A, 0xA5 as the next seed bytes, which the second
        // frame's header must then use.
        answer(lockOut, 0x5A, 0xA5, true);
        assertEquals("done 25", results.poll(5, TimeUnit.SECONDS));
        assertArrayEquals(new byte[] {1, 2}, session.receive(1)); // the data after the echoed command, less n bytes

        // a command of the generic frame: the next seeds are in, and the login data is not sent again
        seed[8] = 0x5A;
        seed[9] = 0xA5;
        session.sendCommand((byte) 0x48);
        frame(lockIn, 0x48, 8, seed);
        answer(lockOut, 0, 0, false);
        // 0x48 is 72; the answer's checksum is off by one, so the command fails with -2 rather
        // than completing.
        assertEquals("failed 72 -2", results.poll(5, TimeUnit.SECONDS));
        session.close();
    }

    private static byte[] frame(DataInputStream in, int cmd, int length, int[] seed) throws Exception {
        byte[] f = new byte[length];
        in.readFully(f);
        long ip = 0;
        for (int j = 0; j < seed.length; j++) {
            // Seed byte s at index j adds s + s*s*(j+9)*(j+7); for index 0, s = 0x22 = 34 gives 34
            // + 1156*63 = 72862.
            ip += seed[j] + (long) seed[j] * seed[j] * (j + 9) * (j + 7);
        }
        int sum = 0;
        // The checksum is the sum of bytes 0-6, of which only the low 8 bits are compared.
        for (int i = 0; i < 7; i++) {
            sum += f[i] & 0xFF;
        }
        // Expected header: command, length little-endian, the low four bytes of the seed value
        // little-endian, then the checksum.
        assertArrayEquals(new byte[] {(byte) cmd, (byte) length, (byte) (length >> 8),
                (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24), (byte) sum},
                Arrays.copyOf(f, 8));
        return f;
    }

    /** An ACK answer with data 1,2,3 and the given next seeds; a broken one has a wrong checksum. */
    private static void answer(OutputStream out, int c0, int c1, boolean good) throws Exception {
        // Layout: 0x80, length 12, three zeros, the two seed bytes, checksum, the byte 0x19 and
        // the data 1, 2, 3; 0x19 is sent for every command.
        byte[] a = {(byte) 0x80, 12, 0, 0, 0, (byte) c0, (byte) c1, 0, 0x19, 1, 2, 3};
        for (int i = 0; i < 7; i++) {
            // Byte arithmetic wraps: with seeds 0x5A, 0xA5 the sum is 128 + 12 + 90 + 165 = 395,
            // stored as 139 (0x8B).
            a[7] += a[i];
        }
        a[7] += good ? 0 : 1;
        out.write(a);
        out.flush();
    }
}
