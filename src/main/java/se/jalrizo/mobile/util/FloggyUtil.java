/*
 * Deletes stored Floggy objects, either one at a time or across a Vector, skipping anything that
 * is not Persistable or not yet persisted. Delete failures are logged through EventLog and
 * swallowed, so callers never see an exception.
 */
package se.jalrizo.mobile.util;

import java.util.Enumeration;
import java.util.Vector;

import net.sourceforge.floggy.persistence.FloggyException;
import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.PersistableManager;

import se.jalrizo.mobile.EventLog;

public class FloggyUtil {
    
    public static void deletePersistable(Object o) {
        
        // Null and non-persistable input are logged as errors but otherwise ignored.
        if(o == null) {
            EventLog.addError("Skipped deleting, null.", null);
            return;
        }
        
        if(!(o instanceof Persistable)){
            EventLog.addError("Skipped deleting, not persistable.", null);
            return;
        }
        
        Persistable p = (Persistable)o;
        // Objects that were never saved are skipped, so only stored records reach delete.
        if(PersistableManager.getInstance().isPersisted(p)) {
            try {
                PersistableManager.getInstance().delete(p);
            } catch (FloggyException e) {
                EventLog.addError("Failed to delete element.", e);
            }
        }
    }
    
    public static void deleteVectorWithPersistables(Vector v) {
        // Null or empty vectors return silently, unlike the single-object method, which logs a
        // null.
        if(v == null || v.isEmpty()) {
            return;
        }
        
        for(Enumeration e = v.elements(); e.hasMoreElements(); ) {
            Object o = e.nextElement();
            // Non-persistable elements are skipped without logging, and a failed delete does not
            // stop the loop.
            if(o instanceof Persistable) {
                Persistable p = (Persistable) o;
                if(PersistableManager.getInstance().isPersisted(p)) {
                    try {
                        PersistableManager.getInstance().delete(p);
                    } catch (FloggyException ex) {
                        EventLog.addError("Failed to delete element in vector.", ex);
                    }
                }
            }
        }
    }
}
