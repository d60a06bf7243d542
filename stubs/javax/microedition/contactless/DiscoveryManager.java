// Stands in for JSR-257's (Contactless Communication API) javax.microedition.contactless.DiscoveryManager,
// written from the app's calls. MicroEmulator loads javax.* from its own class path, so runs put this there.
package javax.microedition.contactless;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * The phone's one discovery manager: keeps the listeners that a touched target is handed to.
 * A touch comes from outside the app: {@link #touch(String)}, or (with -Dcontactless.port=N) a
 * line with the tag's UID sent to 127.0.0.1:N.
 */
public class DiscoveryManager {

    private static DiscoveryManager instance;

    /** TargetListener, TargetType pairs. */
    final Vector listeners = new Vector();

    private DiscoveryManager() {
    }

    public static synchronized DiscoveryManager getInstance() {
        if (instance == null) {
            instance = new DiscoveryManager();
            final String port = System.getProperty("contactless.port");
            if (port != null) {
                Thread t = new Thread("contactless touches") {
                    public void run() {
                        try (ServerSocket server = new ServerSocket(Integer.parseInt(port), 5, InetAddress.getLoopbackAddress())) {
                            while (true) {
                                try (Socket s = server.accept()) {
                                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
                                    for (String uid; (uid = in.readLine()) != null; ) {
                                        if (uid.trim().length() > 0) {
                                            touch(uid.trim());
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            System.err.println("contactless port " + port + ": " + e);
                        }
                    }
                };
                t.setDaemon(true);
                t.start();
            }
        }
        return instance;
    }

    public void addTargetListener(TargetListener listener, TargetType targetType) {
        listeners.addElement(new Object[] { listener, targetType });
    }

    /** A tag with this UID touches the phone: each NDEF_TAG listener gets it. */
    public static void touch(final String uid) {
        // JSR-257 has no touch method. On a phone, the implementation calls the listeners when
        // hardware detects a target.
        TargetProperties[] target = { new TargetProperties() {
            public String getUid() {
                return uid;
            }
        } };
        Vector l = getInstance().listeners;
        for (int i = 0; i < l.size(); i++) {
            Object[] pair = (Object[]) l.elementAt(i);
            if (pair[1] == TargetType.NDEF_TAG) {
                ((TargetListener) pair[0]).targetDetected(target);
            }
        }
    }
}
