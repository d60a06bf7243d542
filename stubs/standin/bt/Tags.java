/*
 * Stands in for STT's Bluetooth presence tags: each a device on the (emulated) radio, its address
 * starting 00A096; its name, where a first "l" means a low battery, is the radio's (radio.properties).
 */
package standin.bt;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.bluetooth.LocalDevice;

/**
 * Usage: Tags ADDRESS..., in a JVM on the radio (see {@link Radio}): puts these tags in range. Lines on
 * stdin: "in ADDRESS" puts a tag in range, "out ADDRESS" takes it away.
 */
public final class Tags {

    /** The stacks of the tags in range, by address. */
    private static final Hashtable<String, Object> inRange = new Hashtable<String, Object>();

    private Tags() {
    }

    public static void main(String[] args) throws Exception {
        for (String a : args) {
            in(a);
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            try {
                if (w.length == 2 && w[0].equals("in")) {
                    in(w[1]);
                } else if (w.length == 2 && w[0].equals("out")) {
                    out(w[1]);
                } else {
                    System.out.println("in ADDRESS | out ADDRESS");
                }
            } catch (Exception e) {
                System.out.println(e);
            }
        }
        Thread.currentThread().join(); // no more input: the tags stay in range
    }

    /** Puts the tag with this address in range: a device of its own on the radio. */
    public static synchronized void in(final String address) throws Exception {
        final Object[] result = new Object[2];
        Thread t = new Thread(() -> {
            try {
                result[0] = Radio.device(address);
                result[1] = LocalDevice.getLocalDevice().getFriendlyName();
            } catch (Exception e) {
                result[1] = e;
            }
        });
        t.start();
        t.join();
        if (result[1] instanceof Exception) {
            throw (Exception) result[1];
        }
        inRange.put(address, result[0]);
        System.out.println("tag " + address + " \"" + result[1] + "\" in range");
    }

    /** Takes the tag with this address out of range. */
    public static synchronized void out(String address) throws InterruptedException {
        Object stack = inRange.remove(address);
        if (stack != null) {
            Radio.remove(stack);
            System.out.println("tag " + address + " out of range");
        }
    }
}
