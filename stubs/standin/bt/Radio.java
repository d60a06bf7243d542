/*
 * Puts the stand-in devices (tags, readers, locks) on BlueCove's emulated Bluetooth radio (bluecove-emu),
 * which the phone shares: the radio in this JVM for tests, and a device of its own for a thread.
 */
package standin.bt;

import javax.bluetooth.BluetoothStateException;

import com.intel.bluetooth.BlueCoveConfigProperties;
import com.intel.bluetooth.BlueCoveImpl;

/**
 * Runs have the radio in its own JVM (com.intel.bluetooth.emu.EmuServer, started by .ci/emulator with
 * -Dbluecove.emulator.properties={@value #PROPERTIES}); each JVM on it runs with -Dbluecove.stack=emulator
 * -Dbluecove.emu.rmiRegistryHost=localhost -Dbluecove.emu.rmiRegistryPort=N. BlueCove names a device only
 * from that file (ADDRESS.deviceName), read once when the radio starts.
 */
public final class Radio {

    /** The radio's settings and the names of the stand-in devices. */
    public static final String PROPERTIES = "stubs/standin/bt/radio.properties";

    private Radio() {
    }

    /**
     * Starts the radio in this JVM, once (tests): threads with no device of their own, the app's
     * among them, share the phone's device, which has this address.
     */
    public static synchronized void inProcess(String phoneAddress) throws BluetoothStateException {
        if (System.getProperty(BlueCoveConfigProperties.PROPERTY_STACK) == null) {
            System.setProperty("bluecove.emulator.properties", PROPERTIES);
            System.setProperty(BlueCoveConfigProperties.PROPERTY_EMULATOR_PORT, "0");
            System.setProperty(BlueCoveConfigProperties.PROPERTY_STACK, BlueCoveImpl.STACK_EMULATOR);
            BlueCoveImpl.useThreadLocalBluetoothStack();
            BlueCoveImpl.setConfigProperty(BlueCoveConfigProperties.PROPERTY_LOCAL_DEVICE_ADDRESS, phoneAddress);
            BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        }
    }

    /** Puts a device with this address on the radio for the calling thread; returns its stack's id. */
    public static Object device(String address) throws BluetoothStateException {
        BlueCoveImpl.useThreadLocalBluetoothStack();
        BlueCoveImpl.setConfigProperty(BlueCoveConfigProperties.PROPERTY_LOCAL_DEVICE_ADDRESS, address);
        return BlueCoveImpl.getThreadBluetoothStackID();
    }

    /** Takes the device of that stack off the radio (from a thread of its own). */
    public static void remove(final Object stack) throws InterruptedException {
        Thread t = new Thread(() -> {
            BlueCoveImpl.setThreadBluetoothStackID(stack);
            BlueCoveImpl.shutdownThreadBluetoothStack();
        });
        t.start();
        t.join();
    }
}
