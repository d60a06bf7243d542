package se.calbevel.phone;

import java.io.File;
import java.lang.reflect.Proxy;
import java.security.MessageDigest;
import java.util.Base64;

import javax.bluetooth.LocalDevice;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.util.MemoryRecordStoreManager;

import se.calbevel.phone.core.data.Model;
import se.calbevel.phone.core.web.ActivationPackage;

/** The phone in a plain JVM: MicroEmulator's in-memory record stores and BlueCove's emulated radio. */
public final class TestPhone {

    /** Starts both once (the radio in this JVM, for the phone and the lock stand-ins) and returns the phone's Bluetooth address. */
    public static synchronized String start() throws Exception {
        // Only the first call installs the in-memory stores; a MicroEmulator already set is kept.
        if (MIDletBridge.getMicroEmulator() == null) {
            stores(new MemoryRecordStoreManager());
        }
        // Called on every start, with the phone's fixed address.
        standin.bt.Radio.inProcess(ADDRESS);
        return LocalDevice.getLocalDevice().getBluetoothAddress();
    }

    private static void stores(final RecordStoreManager stores) {
        // A proxy that answers only getRecordStoreManager; every other MicroEmulator method
        // returns null.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(),
                new Class[] {MicroEmulator.class},
                (proxy, m, args) -> "getRecordStoreManager".equals(m.getName()) ? stores : null));
    }

    /**
     * For a try in the emulator's window: TestPhone SUITE_FOLDER URL writes the registered state
     * into the record stores MicroEmulator keeps there (e.g. ~/.microemulator/suite-null).
     */
    public static void main(String[] args) throws Exception {
        // args[0] is the suite folder and args[1] the service URL.
        final File suite = new File(args[0]);
        FileRecordStoreManager files = new FileRecordStoreManager() {
            protected File getSuiteFolder() {
                return suite;
            }
        };
        files.init(null);
        stores(files);
        register(args[1]);
        System.out.println("Registered state for the phone " + ADDRESS + " written in " + suite + ", service " + args[1]);
    }

    /** The phone's Bluetooth address, as the stand-ins' data (calbevel.txt) knows it. */
    public static final String ADDRESS = "00A096000100";

    /** The registered state in the phone's store: an activation package for it, its service at the given URL. */
    public static void register(String url) throws Exception {
        Model model = new Model(ADDRESS, "1", false);
        // wipeData first, so nothing from an earlier run or test remains in the stores.
        model.wipeData();
        model.setActivationPackage(activation(ADDRESS, "Calbevel V6", url));
    }

    /** SHA-256 of the address string: the key of the server's strings and of the files at rest. */
    public static Cipher aes(String address, int mode, byte[] iv) throws Exception {
        // The 32 bytes of SHA-256 make an AES-256 key; the address string's bytes use the default
        // charset.
        byte[] key = MessageDigest.getInstance("SHA-256").digest(address.getBytes());
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return c;
    }

    /** A string as the licence server sends it: Base64 of IV and AES-256-CBC ciphertext. */
    public static String serverString(String address, String text) throws Exception {
        byte[] ct = Model.cipherByteArray(text.getBytes(), address, true); // the library's own cipher, IV zero
        // The first 16 bytes stay zero as the IV, matching the zero IV the ciphertext was made
        // with.
        byte[] all = new byte[16 + ct.length];
        System.arraycopy(ct, 0, all, 16, ct.length);
        return Base64.getEncoder().encodeToString(all);
    }

    /** An activation answer for this phone, with the given system version and service URL. */
    public static ActivationPackage activation(String address, String systemVersion, String url) throws Exception {
        ActivationPackage p = new ActivationPackage();
        p.LicenseKey = ""; // no key: the state is written, not registered
        p.SystemVersion = serverString(address, systemVersion);
        p.DatabaseIdentifier = serverString(address, "DB1");
        p.WebserviceURL = serverString(address, url);
        p.AutoLogoutTime = serverString(address, "60");
        p.CashValidTime = serverString(address, "336");
        p.CustomerName = p.LicenseKeyValid = p.ProductName = p.ProductVersion = p.ProductType = "x";
        p.PhoneName = p.PhoneNumber = "x";
        return p;
    }
}
