/*
 * Stands in for a Calbevel door lock: a device on the (emulated) Bluetooth radio that answers the
 * phone's frames on RFCOMM channel 1, keeps its locked or unlocked state and prints each command.
 */
package standin.calbevel;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveConfigProperties;
import com.intel.bluetooth.BlueCoveImpl;

/**
 * Usage: LockDevice [--data FILE] ADDRESS... (each a [lock ADDRESS] of the data file), in a JVM on
 * BlueCove's emulated radio (-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryHost/Port=...).
 * <p>
 * Memory: at 342 the addresses of the key file to read and to write (0x200, low byte first),
 * at 0x200 the key file (the phones it lets in), at 0xC0 the lock's name, at 0x3800 its log of
 * 16-byte records (time yy mm dd hh mi ss, 0 unlock/1 lock, 0, the phone's address, 0, 0).
 */
public class LockDevice implements Runnable {

    private static final int KEYS = 0x200;
    private final String address;
    private final Map<String, String> lock;
    private final byte[] memory = new byte[0x10000];
    private final SecureRandom random = new SecureRandom();
    private int logNext;
    private volatile boolean locked = true;
    private volatile StreamConnectionNotifier notifier;
    private Exception failure;

    public static void main(String[] args) throws Exception {
        String file = "stubs/standin/calbevel/calbevel.txt";
        int i = 0;
        if (args.length > 1 && args[0].equals("--data")) {
            file = args[1];
            i = 2;
        }
        for (; i < args.length; i++) {
            start(file, args[i]);
        }
    }

    /** Puts the lock on the radio, with a device of its own, and returns once it listens. */
    public static LockDevice start(String dataFile, String address) throws Exception {
        LockDevice d = new LockDevice(new CalbevelData(dataFile), address.toUpperCase());
        synchronized (d) {
            new Thread(d, "lock " + address).start();
            while (d.notifier == null && d.failure == null) {
                d.wait();
            }
        }
        if (d.failure != null) {
            throw d.failure;
        }
        return d;
    }

    private LockDevice(CalbevelData data, String address) {
        this.address = address;
        this.lock = data.get("lock", address);
        if (lock == null) {
            throw new IllegalArgumentException("no [lock " + address + "] in the data");
        }
        memory[342] = (byte) KEYS;
        memory[343] = (byte) (KEYS >> 8);
        memory[344] = (byte) KEYS;
        memory[345] = (byte) (KEYS >> 8);
        byte[] keys = data.keyFile(lock);
        System.arraycopy(keys, 0, memory, KEYS, keys.length);
        byte[] name = ("Calbevel " + address).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(name, 0, memory, 0xC0, name.length);
    }

    public boolean isLocked() {
        return locked;
    }

    /** Takes the lock off the radio. */
    public void stop() throws Exception {
        notifier.close();
    }

    public void run() {
        try {
            BlueCoveImpl.useThreadLocalBluetoothStack();
            BlueCoveImpl.setConfigProperty(BlueCoveConfigProperties.PROPERTY_LOCAL_DEVICE_ADDRESS, address);
            LocalDevice.getLocalDevice();
            StreamConnectionNotifier n = (StreamConnectionNotifier) Connector.open(
                    "btspp://localhost:" + new UUID("CA1BE7E1", false) + ";name=Calbevel lock");
            synchronized (this) {
                notifier = n;
                notifyAll();
            }
            log("on the radio, " + (locked ? "locked" : "unlocked"));
        } catch (Exception e) {
            synchronized (this) {
                failure = e;
                notifyAll();
            }
            return;
        }
        while (true) {
            StreamConnection c;
            try {
                c = notifier.acceptAndOpen();
            } catch (Exception e) {
                log("off the radio");
                return;
            }
            try {
                session(new DataInputStream(c.openInputStream()), c.openOutputStream());
            } catch (EOFException e) {
                log("phone gone");
            } catch (Exception e) {
                log("session ended: " + e);
            }
            try {
                c.close();
            } catch (Exception e) {
                // already closed by the phone
            }
        }
    }

    private void log(String s) {
        System.out.println(new SimpleDateFormat("HH:mm:ss ").format(new Date()) + "lock " + address + ": " + s);
    }

    /** One phone's connection: a frame in, an answer out, until the phone goes. */
    private void session(DataInputStream in, OutputStream out) throws Exception {
        byte[] phone = null;
        byte[] challenge = null;
        boolean access = false;
        int c0 = 0;
        int c1 = 0;
        while (true) {
            byte[] h = new byte[8];
            in.readFully(h);
            byte[] p = new byte[(h[1] & 255) + ((h[2] & 255) << 8) - 8];
            in.readFully(p);
            int cmd = h[0] & 255;
            if (cmd == 0x19) {
                phone = Arrays.copyOf(p, 6);
            }
            byte[] data = new byte[0];
            boolean ack = true;
            String shown;
            if (!goodFrame(h, phone, c0, c1)) {
                ack = false;
                shown = "bad frame";
            } else if (cmd == 0x19) {
                access = hasKey(phone);
                ack = access;
                shown = "login " + new String(p, 6, p.length - 6, StandardCharsets.US_ASCII) + " from "
                        + hex(phone) + (access ? "" : ": not in the key list");
            } else if (cmd == 0x48) {
                challenge = new byte[16];
                random.nextBytes(challenge);
                data = challenge;
                shown = "pass-through challenge";
            } else if (cmd == 0x49) {
                ack = challenge != null && Arrays.equals(p, CalbevelData.passAnswer(lock.get("Secret"), challenge))
                        || Arrays.equals(p, CalbevelData.tempKey(lock.get("Secret"), phone));
                access |= ack;
                shown = "authentication " + (ack ? "accepted" : "refused");
            } else if (cmd == 0x42) {
                shown = "heartbeat";
            } else if (!access) {
                ack = false;
                shown = String.format("command 0x%02X refused: not logged in", cmd);
            } else if (cmd == 0x11) {
                data = lock.get("Version").getBytes(StandardCharsets.US_ASCII);
                shown = "version " + lock.get("Version");
            } else if (cmd == 0x37 || cmd == 0x36) {
                int len = (p[1] & 255) + ((p[2] & 255) << 8);
                int at = (p[3] & 255) + ((p[4] & 255) << 8);
                if (cmd == 0x37) {
                    data = Arrays.copyOfRange(memory, at, at + len);
                } else {
                    System.arraycopy(p, 5, memory, at, p.length - 5);
                }
                shown = (cmd == 0x37 ? "read " : "write ") + len + " bytes at 0x" + Integer.toHexString(at);
            } else if (cmd == 0x43) {
                shown = "key file updated, version " + ((memory[KEYS + 8] & 255) + ((memory[KEYS + 9] & 255) << 8));
            } else if (cmd == 0x46) {
                locked = p[0] == 1;
                byte[] rec = new byte[16];
                Calendar c = Calendar.getInstance();
                int[] t = {c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                    c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
                for (int i = 0; i < 6; i++) {
                    rec[i] = (byte) t[i];
                }
                rec[6] = p[0];
                System.arraycopy(phone, 0, rec, 8, 6);
                System.arraycopy(rec, 0, memory, 0x3800 + 16 * logNext, 16);
                logNext = (logNext + 1) % 54;
                shown = locked ? "LOCKED" : "UNLOCKED";
            } else if (cmd == 0x2F) {
                // The charge is a fixed number taken from the lock's Battery entry in the data
                // file, so it stays the same for every query, whereas a real lock reports its own
                // measured battery level.
                int charge = Integer.parseInt(lock.get("Battery"));
                data = new byte[] {p[0], (byte) charge, (byte) (charge >> 8)};
                shown = "battery " + charge;
            } else if (cmd == 0x47) {
                data = new byte[352];
                random.nextBytes(data);
                shown = "seeds";
            } else if (cmd == 0x1D) {
                shown = "command 0x1D";
            } else if (cmd == 0x44) {
                access = false;
                shown = "logout";
            } else {
                ack = false;
                shown = String.format("unknown command 0x%02X", cmd);
            }
            log(shown);
            c0 = random.nextInt(256);
            c1 = random.nextInt(256);
            byte[] a = new byte[9 + data.length];
            a[0] = (byte) (ack ? 0x80 : 0x7F);
            a[1] = (byte) a.length;
            a[2] = (byte) (a.length >> 8);
            a[5] = (byte) c0;
            a[6] = (byte) c1;
            for (int i = 0; i < 7; i++) {
                a[7] += a[i];
            }
            a[8] = (byte) cmd;
            System.arraycopy(data, 0, a, 9, data.length);
            out.write(a);
            out.flush();
        }
    }

    /** The header's checksum, and its ip coder from the phone's and this lock's addresses and the last answer's seed. */
    private boolean goodFrame(byte[] h, byte[] phone, int c0, int c1) {
        int sum = 0;
        for (int i = 0; i < 7; i++) {
            sum += h[i] & 255;
        }
        if (phone == null || (sum & 255) != (h[7] & 255)) {
            return false;
        }
        byte[] me = CalbevelData.hex(address);
        int[] seed = {phone[2] & 255, phone[3] & 255, phone[4] & 255, phone[5] & 255,
            me[2] & 255, me[3] & 255, me[4] & 255, me[5] & 255, c0, c1};
        long ip = 0;
        for (int j = 0; j < seed.length; j++) {
            ip += seed[j] + (long) seed[j] * seed[j] * (j + 9) * (j + 7);
        }
        long sent = (h[3] & 255) | (h[4] & 255) << 8 | (h[5] & 255) << 16 | (long) (h[6] & 255) << 24;
        return sent == (ip & 0xFFFFFFFFL);
    }

    /** Whether the phone is in the key file at the read address. */
    private boolean hasKey(byte[] phone) {
        int at = (memory[342] & 255) + ((memory[343] & 255) << 8);
        int n = (memory[at + 6] & 255) + ((memory[at + 7] & 255) << 8);
        for (int i = 0; i < n; i++) {
            if (Arrays.equals(phone, Arrays.copyOfRange(memory, at + 25 + 6 * i, at + 31 + 6 * i))) {
                return true;
            }
        }
        return false;
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x & 255));
        }
        return s.toString();
    }
}
