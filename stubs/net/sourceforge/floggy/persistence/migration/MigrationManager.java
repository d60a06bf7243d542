// Stands in for Floggy 1.3's migration.MigrationManager, in its plainest form: the layout of the records is
// stamped per record store (impl.PersistableManagerImpl), and a class whose records carry another layout
// than this version's is "not migrated". This version can read only its own layout.
package net.sourceforge.floggy.persistence.migration;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.sourceforge.floggy.persistence.FloggyException;
import net.sourceforge.floggy.persistence.impl.PersistableManagerImpl;
import net.sourceforge.floggy.persistence.impl.PersistableMetadata;

public class MigrationManager {
    private static MigrationManager instance;

    public static synchronized MigrationManager getInstance() {
        if (instance == null) {
            instance = new MigrationManager();
        }
        return instance;
    }

    /** The names of the classes whose stored records are in another layout than this version's. */
    public String[] getNotMigratedClasses() {
        Vector names = new Vector();
        Enumeration e;
        try {
            e = PersistableManagerImpl.getMetadata().elements();
        } catch (FloggyException ex) {
            throw new RuntimeException(ex.getMessage());
        }
        while (e.hasMoreElements()) {
            PersistableMetadata m = (PersistableMetadata) e.nextElement();
            if (m.layout != PersistableManagerImpl.LAYOUT && !names.contains(m.className)) {
                names.addElement(m.className);
            }
        }
        String[] result = new String[names.size()];
        names.copyInto(result);
        return result;
    }

    /** Succeeds when the class's records need no conversion, i.e. are in this version's layout. */
    public void quickMigration(Class persistableClass) throws FloggyException {
        if (!notMigrated(persistableClass).isEmpty()) {
            throw new FloggyException(persistableClass.getName() + " is stored in another layout");
        }
    }

    /**
     * Walks the class's records: nextElement() loads the next one (in this version's layout), delete()
     * deletes the one nextElement() returned. Properties: "LAZY_LOAD" (Boolean); the others are ignored.
     */
    public net.sourceforge.floggy.persistence.migration.Enumeration start(Class persistableClass,
            Hashtable properties) throws FloggyException {
        Object lazy = properties == null ? null : properties.get("LAZY_LOAD");
        return new net.sourceforge.floggy.persistence.migration.Enumeration(persistableClass,
                Boolean.TRUE.equals(lazy));
    }

    /** Marks the class's records as being in this version's layout. */
    public void finish(Class persistableClass) throws FloggyException {
        Vector stale = notMigrated(persistableClass);
        for (int i = 0; i < stale.size(); i++) {
            PersistableMetadata m = (PersistableMetadata) stale.elementAt(i);
            m.layout = PersistableManagerImpl.LAYOUT;
            PersistableManagerImpl.saveMetadata(m);
        }
    }

    private static Vector notMigrated(Class persistableClass) throws FloggyException {
        Vector stale = new Vector();
        Enumeration e = PersistableManagerImpl.getMetadata().elements();
        while (e.hasMoreElements()) {
            PersistableMetadata m = (PersistableMetadata) e.nextElement();
            if (m.className.equals(persistableClass.getName()) && m.layout != PersistableManagerImpl.LAYOUT) {
                stale.addElement(m);
            }
        }
        return stale;
    }
}
