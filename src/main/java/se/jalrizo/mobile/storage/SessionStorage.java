/*
 * Stores the session settings as one Floggy record. storeSessionSettings deletes every stored
 * SessionSettings before it saves the new one, so both load methods normally see at most one
 * record and return the first found, or null. A failed load is logged and then every session
 * setting is deleted, so a broken record is dropped instead of failing again on the next start.
 */
package se.jalrizo.mobile.storage;

import net.sourceforge.floggy.persistence.Filter;
import net.sourceforge.floggy.persistence.ObjectSet;
import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.PersistableManager;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.SessionSettings;
import se.jalrizo.mobile.data.User;

public class SessionStorage {

	
    /**
     * get() creates this lazily, but the constructor is public too, so other instances can exist
     * beside it.
     */
    static SessionStorage onlyInstance = null;

    public static SessionStorage get() {
        if (onlyInstance == null) {
            onlyInstance = new SessionStorage();
        }
        return onlyInstance;
    }

    public SessionStorage() {
    }

    
    /**
     * Returns the first SessionSettings found, with no filter or ordering, or null when none is
     * stored or the query fails.
     */
    public SessionSettings loadLastSessionSettings() {
        try {
            ObjectSet result = PersistableManager.getInstance().find(SessionSettings.class, null, null);
            if (result.size() > 0) {
                return (SessionSettings) result.get(0);
            }
        } catch (Exception e) {
            EventLog.addError("Failed to load session settings.", e);
            deleteAllSessionSettings();
        }
        return null;
    }
    
    /**
     * Only settings whose lastUser equals the given user match; the user must be non-null because
     * the filter calls equals on it.
     */
    public SessionSettings loadSessionSettings(User user) {            
        try {
        	ObjectSet result = PersistableManager.getInstance().find(SessionSettings.class, new UserFilter(user), null);
            if (result.size() > 0) {
                return (SessionSettings) result.get(0);
            }
        } catch (Exception e) {
            EventLog.addError("Failed to load session settings.", e);
            deleteAllSessionSettings();
        }
        return null;
    }
    class UserFilter implements  Filter {
    	User user;
    	UserFilter(User user){
    		this.user=user;
    	}
		public boolean matches(Persistable persistable) {
			SessionSettings s = (SessionSettings) persistable;
			return user.equals(s.lastUser);
		}
    }
    
    /**
     * Deleting first keeps a single record, but if the save then fails, no session settings remain
     * stored.
     */
    public void storeSessionSettings(SessionSettings sessionSettings) {
    	deleteAllSessionSettings();
        try {
            PersistableManager.getInstance().save(sessionSettings);
        } catch (Exception e) {
            EventLog.addError("Failed to save session settings.", e);
        }
    }
    
    public void deleteAllSessionSettings() {
        EventLog.add("Removing all session settings...");
        try {
            // Each record is deleted in its own try, so one failed delete does not stop the
            // others; if the query itself fails, deleteAll on the class is tried instead.
            ObjectSet result = PersistableManager.getInstance().find(SessionSettings.class, null, null, true);
            SessionSettings sessionSettings = null;
            for(int i=0;i<result.size();i++) {
            	try {
	            	sessionSettings = (SessionSettings) result.get(i);
	                PersistableManager.getInstance().delete(sessionSettings);
            	} catch (Exception e2) {
            		EventLog.addError("Failed to delete SessionSettings.", e2);
            	}
            }
        } catch (Exception e) {
            EventLog.addError("Failed to load all session settings.", e);
            try {
                PersistableManager.getInstance().deleteAll(SessionSettings.class);
            } catch (Exception e2) {
                EventLog.addError("Failed to remove all session settings.", e2);
            }
        }
    }
    
    
       

}
