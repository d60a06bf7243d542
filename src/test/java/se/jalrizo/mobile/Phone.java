package se.jalrizo.mobile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test harness: the real TmMIDlet in MicroEmulator's headless runner, in this JVM
 * (one per test class: MicroEmulator's Common is a singleton). The MIDlet's classes
 * come from target/classes through a fresh MIDletClassLoader on each start; record
 * stores stay in memory across restart(); Bluetooth is BlueCove's emulated radio, in this
 * JVM, where the phone is a device of its own. {@link PhoneProbe} runs inside the MIDlet's
 * class loader; this side talks to it with plain java.* values.
 */
public final class Phone {

    /** Kuix key bits, for press() and key(). */
    public static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, FIRE = 16, SOFT_LEFT = 32, SOFT_RIGHT = 64,
            STAR = 1 << 21, POUND = 1 << 20;

    /** How long the tests wait for a screen, or the stand-ins for a message, on a slow machine. */
    public static final long T = 20000;

    /** The phone's Bluetooth address on BlueCove's radio, which runs in this JVM (standin.bt.Radio). */
    public static final String BT_ADDRESS = "00A096000100";

    /**
     * There is one instance per JVM because Common is a singleton; start() reuses it and only
     * rewrites the JAD and storage.
     */
    private static Phone phone;

    /** The URLs the MIDlet handed to platformRequest(), in order. */
    public final List<String> platformRequests = Collections.synchronizedList(new ArrayList<String>());

    private final Common common;
    private final File jad;
    private ClassLoader loader;

    private Phone() throws Exception {
        // This is set before any J2SE display, font or input class below is created.
        System.setProperty("java.awt.headless", "true");
        // The radio is set up before any MIDlet starts, so the app always finds it.
        standin.bt.Radio.inProcess(BT_ADDRESS);
        jad = File.createTempFile("tmmobile", ".jad");
        jad.deleteOnExit();
        common = new Common(new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources load through the running MIDlet's class, which comes from the latest
                // start's MIDletClassLoader.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                platformRequests.add(url);
                // The URL is only recorded; false tells the MIDlet it does not have to exit for
                // the request.
                return false;
            }
        });
        List<String> params = new ArrayList<String>();
        // This path is fixed once, so start() must rewrite this same file before each start reads
        // it.
        Collections.addAll(params, "--rms", "memory", "--logCallLocation", "false", "--propertiesjad",
                jad.getPath(), "se.jalrizo.mobile.TmMIDlet");
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
    }

    /**
     * Starts the app with empty storage and a JAD holding the MIDlet's own lines
     * plus the given ones ("Name: value"), then waits until it shows a page.
     */
    public static synchronized Phone start(String... jadLines) throws Exception {
        if (phone == null) {
            phone = new Phone();
        }
        // The given lines follow the MIDlet's own lines, each ending in '\n'.
        StringBuilder sb = new StringBuilder("MIDlet-1: TmMobile, , se.jalrizo.mobile.TmMIDlet\n"
                + "MIDlet-Name: TmMobile\nMIDlet-Vendor: Jalrizo\nMicroEdition-Configuration: CLDC-1.1\n"
                + "MicroEdition-Profile: MIDP-2.0\n");
        for (String line : jadLines) {
            sb.append(line).append('\n');
        }
        try (FileOutputStream out = new FileOutputStream(phone.jad)) {
            out.write(sb.toString().getBytes("UTF-8"));
        }
        // Each start() gets a fresh in-memory record store, while restart() keeps the current one.
        phone.common.setRecordStoreManager(new org.microemu.util.MemoryRecordStoreManager());
        phone.restart();
        return phone;
    }

    /** Starts the app again (the running one is destroyed): fresh classes, same storage; returns if it ends while starting. */
    public void restart() throws Exception {
        // This makes platformRequests hold only the requests made since this start.
        platformRequests.clear();
        common.initMIDlet(true);
        // The app may end while starting, for example on a restart that a logout called off; there
        // is no page to wait for then.
        if (!isRunning()) {
            return;
        }
        // call() and cmd() use this loader; it keeps pointing at the last running start's loader
        // when the app has ended.
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        long end = System.currentTimeMillis() + T;
        // A page counts as shown once at least two rows are painted, so the screen text holds a
        // newline.
        while (screen().indexOf('\n') < 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app shows no page");
            }
            Thread.sleep(50);
        }
    }

    /** Fills in the first start's settings page (the servers, phone number 0701234567), saves it, waits for the login page. */
    public Phone settings(String server, String second) throws Exception {
        waitFor("Inställningar", T);
        type(server);
        press(DOWN);
        type(second);
        press(DOWN);
        type("0701234567");
        press(SOFT_LEFT);
        waitFor("Logga in", T);
        return this;
    }

    /** Types a user name ("Annan användare") and a password on the login page and logs in. */
    public void login(String user, String password) throws Exception {
        press(RIGHT);
        type(user);
        press(DOWN);
        type(password);
        press(SOFT_LEFT);
    }

    /** Whether the app runs (not destroyed, e.g. by its Exit). */
    public boolean isRunning() {
        return MIDletBridge.getCurrentMIDlet() != null
                && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("se.jalrizo.mobile.TmMIDlet");
    }

    /** Calls a public static method of a class in the MIDlet's class loader. */
    public Object call(String className, String method, Object... args) throws Exception {
        Class<?> c = loader.loadClass(className);
        for (Method m : c.getMethods()) {
            // Methods match by name and argument count only, and the first match wins; arguments
            // go in boxed.
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(className + "." + method);
    }

    /** The app's event log (its last 30 lines). */
    public String log() throws Exception {
        Object log = call("se.jalrizo.mobile.EventLog", "getInstance");
        return log.getClass().getMethod("getEntryStrings").invoke(log).toString();
    }

    /** A command's action string, by its TmCmd field name (e.g. "HideApplication"). */
    public String cmd(String name) throws Exception {
        return (String) loader.loadClass("se.jalrizo.mobile.TmCmd").getField(name).get(null);
    }

    private Object probe(String method, Object... args) throws Exception {
        return call("se.jalrizo.mobile.PhoneProbe", method, args);
    }

    /** Sends an action ("Name" or "Name(a,b)") to the pages, as Kuix does, and waits until it is handled. */
    public void action(String action) throws Exception {
        probe("action", action);
    }

    /** A Kuix key event of a kind (10 pressed, 11 released, 12 repeated). */
    public void key(int kind, int kuixKey) throws Exception {
        probe("key", kind, kuixKey);
    }

    /** A short press of a key (Kuix key bits, e.g. SOFT_LEFT). */
    public void press(int kuixKey) throws Exception {
        key(10, kuixKey);
        key(11, kuixKey);
    }

    /** A long press of a digit key: pressed, repeated, released. */
    public void longPress(char digit) throws Exception {
        // Examples: '1' is 1 << 10, '9' is 1 << 18, '0' is 1 << 19.
        int key = digit == '0' ? 1 << 19 : 1 << (10 + digit - '1');
        key(10, key);
        // The repeat event (12) between press and release is what makes this a long press.
        key(12, key);
        key(11, key);
    }

    /** Types the characters into the focused widget. */
    public void type(String text) throws Exception {
        probe("type", text);
    }

    /** The texts the screen paints, top to bottom, then its popups; one line per painted row. */
    public String screen() throws Exception {
        return (String) probe("screen");
    }

    /** Waits until the screen shows the text; returns the screen, or fails showing it. */
    public String waitFor(String text, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        // The screen is read once before the loop, so text that is already shown returns without
        // sleeping.
        String s = screen();
        while (!s.contains(text)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no \"" + text + "\" on the screen:\n" + s);
            }
            Thread.sleep(50);
            s = screen();
        }
        return s;
    }
}
