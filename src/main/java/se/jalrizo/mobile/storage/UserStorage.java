/*
 * Loads the stored users, keeps at most five of them and deletes the rest from storage. The shared
 * instance comes from the running TmMIDlet.
 */
package se.jalrizo.mobile.storage;

import java.util.Vector;

import net.sourceforge.floggy.persistence.Comparator;
import net.sourceforge.floggy.persistence.FloggyException;
import net.sourceforge.floggy.persistence.ObjectSet;
import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.PersistableManager;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.data.User;

public class UserStorage {

    public static UserStorage get() {
        return TmMIDlet.get().getUserStorage();
    }
    
    public UserStorage() {
    }


    class UserComparator implements Comparator {
    	public int compare(Persistable o1, Persistable o2){
    		User u1 = (User) o1;
    		User u2 = (User) o2;
    		
    		// Sorts ascending by name; both name fields must be non-null for compareTo.
    		return u1.name.compareTo(u2.name);
    	}
    }
    
    public Vector loadUserList() {
        try {
            ObjectSet result = PersistableManager.getInstance().find(User.class, null, new UserComparator());
            // With seven users sorted A to G, index starts at 6 and the loop adds G, F, E, D and
            // C, leaving index at 1; the while loop then deletes B and A. The kept users are the
            // last in name order, returned in descending name order.
            int userCount = Math.min(result.size(), 5);
            Vector userlist = new Vector(userCount);
            int index = result.size() - 1;
            for(int i=0;i<userCount;i++) userlist.addElement(result.get(index--));
            while(index >= 0) {
            	PersistableManager.getInstance().delete(result.get(index--));
            }
            return userlist;
        } catch (Exception e) {
            // On failure, every stored user is removed and an empty Vector is returned.
            EventLog.addError("Failed to load stored users.", e);
            try {
                PersistableManager.getInstance().deleteAll(User.class);
            } catch (FloggyException e1) {
                EventLog.addError("Failed to delete all stored users.", e1);
            }
        }
        return new Vector();
    }


    
}
