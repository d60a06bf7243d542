// Stands in for Floggy 1.3's ObjectSet: the loaded, sorted result of PersistableManager.find.
package net.sourceforge.floggy.persistence;

import java.util.Vector;

public class ObjectSet {
    private final Vector objects;

    ObjectSet(Vector objects) {
        this.objects = objects;
    }

    public int size() {
        return objects.size();
    }

    public Persistable get(int index) {
        return (Persistable) objects.elementAt(index);
    }
}
