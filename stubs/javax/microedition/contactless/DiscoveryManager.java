// Stands in for JSR-257's (Contactless Communication API) javax.microedition.contactless.DiscoveryManager,
// written from the app's calls. MicroEmulator loads javax.* from its own class path, so runs put this there.
package javax.microedition.contactless;

import java.util.Vector;

/** The phone's one discovery manager: keeps the listeners that a touched target is handed to. */
public class DiscoveryManager {

    private static DiscoveryManager instance;

    /** TargetListener, TargetType pairs. */
    final Vector listeners = new Vector();

    private DiscoveryManager() {
    }

    public static synchronized DiscoveryManager getInstance() {
        if (instance == null) {
            instance = new DiscoveryManager();
        }
        return instance;
    }

    public void addTargetListener(TargetListener listener, TargetType targetType) {
        listeners.addElement(new Object[] { listener, targetType });
    }
}
