/*
 * Stores Visit records and prunes old ones, where a visit is old when it is finished or has an
 * exception and started before a time limit. deleteOldEntries removes old visits of every operator
 * for a given limit. getLightVisits reads one operator's visits sorted by time, deletes the old
 * ones against a limit taken from the session settings, and returns the rest. The shared instance
 * comes from the running TmMIDlet.
 */
package se.jalrizo.mobile.storage;

import java.util.Date;
import java.util.Vector;

import net.sourceforge.floggy.persistence.Comparator;
import net.sourceforge.floggy.persistence.Filter;
import net.sourceforge.floggy.persistence.FloggyException;
import net.sourceforge.floggy.persistence.ObjectSet;
import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.PersistableManager;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.SessionHandler;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.dm800.data.Visit;
import se.jalrizo.mobile.util.CalendarUtil;

public class VisitStorage {

    public static VisitStorage get() {
        return TmMIDlet.get().getVisitStorage();
    }

    /**
     * Loads the record with the given Floggy storage id into a new Visit, and logs and returns
     * null if the load fails.
     */
    public Visit getVisit(int storageId) {
        try {
        	Visit v = new Visit();
            PersistableManager.getInstance().load(v, storageId);
            return v;
        } catch (Exception e) {
            EventLog.addError("Failed to get visit with storageId=" + storageId, e);
        }
        return null;
    }

    /**
     * Failures are only logged, so callers cannot tell whether the visit was saved.
     */
    public void storeVisit(Visit visit) {        
        try {
        	PersistableManager.getInstance().save(visit);
        } catch(Exception e) {
        	EventLog.addError("Failed to save visit", e);
        }
    }
    
    class OldVisitFilter implements Filter {
    	Date dateTimeLimit;
    	OldVisitFilter(Date dateTimeLimit) {
    		this.dateTimeLimit = dateTimeLimit;
    	}
    	public boolean matches(Persistable persistable) {
    		Visit v = (Visit) persistable;
    		return ((v.isFinished() || v.hasException()) && v.getStartTime().getTime() < dateTimeLimit.getTime());
    	}
    }
    
    public void deleteOldEntries(Date dateTimeLimit) {
        try {
            ObjectSet oldVisits = PersistableManager.getInstance().find(Visit.class, new OldVisitFilter(dateTimeLimit),null);
            if(oldVisits.size() == 0) return;
            EventLog.add("Deleting old visits...");
            for(int i=0;i<oldVisits.size();i++) {
            	Visit v = (Visit) oldVisits.get(i);
            	PersistableManager.getInstance().delete(v);
            }
            EventLog.add("Finished deleting old visits.");
        } catch (Exception e) {
        	EventLog.addError("Failed to delete all old visits.", e);
        }
    }
    class OperatorFilter implements Filter {
    	String operator;
    	OperatorFilter(String operator) {
    		this.operator = operator;
    	}
    	public boolean matches(Persistable persistable) {
    		Visit v = (Visit) persistable;
    		// The operator given to the filter must be non-null because equals is called on it; a
    		// visit with a null operator just does not match.
    		return operator.equals(v.getOperator());
    	}
    }

    
    /**
     * Sorts ascending by end time when both visits have one, else by start time when both have
     * one; any other pair, including objects that are not Visits, gives -1. For example, if only
     * one visit has ended but both have started, their start times decide.
     */
    class VisitTimeComparator implements Comparator {
    	public int compare(Persistable o1, Persistable o2){
    		if(!(o1 instanceof Visit) || !(o2 instanceof Visit)) return -1;
    		
    		Visit p1 = (Visit) o1;
    		Visit p2 = (Visit) o2;
    		long time1;
    		long time2;
    		if(p1.getEndTime() != null && p2.getEndTime() != null){
    			time1 = p1.getEndTime().getTime();
    			time2 = p2.getEndTime().getTime();
    			
    		}
    		else if(p1.getStartTime() != null && p2.getStartTime() != null){
    			time1 = p1.getStartTime().getTime();
    			time2 = p2.getStartTime().getTime();
    		}
    		else{
    			return -1;
    		}
    		
    		if(time1 < time2) return -1;
    		if(time1 > time2) return 1;
    		return 0;
    		
    	}
    }
    
    public Vector getLightVisits(String operator) {
    	Vector visits = new Vector();
        try {
            ObjectSet oldVisits = PersistableManager.getInstance().find(Visit.class, new OperatorFilter(operator), new VisitTimeComparator(), true);
            // The cutoff is now minus timeToStoreFinishedVisits seconds; with 86400 it is one day
            // ago.
            Date someTimeAgo = CalendarUtil.addSeconds(CalendarUtil.getTime(), - SessionHandler.get().getSettings().timeToStoreFinishedVisits);
            EventLog.add("Removing visits made before:"+someTimeAgo.toString());
            
            for(int i=0;i<oldVisits.size();i++) {
            	Visit v = (Visit) oldVisits.get(i);
            	// Runs the same test as OldVisitFilter, so old visits are deleted and kept visits
            	// collected in one pass.
            	if ((v.isFinished() || v.hasException()) && v.startTime.getTime() < someTimeAgo.getTime()) {
                    EventLog.add("Old finished visit:"+v.endTime);
                    try {
                        // Entries from this query may be only partly loaded, so the visit is fully
                        // loaded before it is deleted.
                        if(!v.isFullyLoaded()) v.loadFully();
            	    } catch (FloggyException ex) {
                        EventLog.addError("Failed to load visit.", ex);
                        // When a load or delete fails, null is returned instead of a Vector and
                        // the visits collected so far are lost, so callers must handle null.
                        return null;
                    }
                    try {
                    	PersistableManager.getInstance().delete(v);
                    	EventLog.add("Removed visit: " + v.getKey());
                    } catch(Exception ex) {
                    	EventLog.addError("Failed to delete old visit.", ex);
                        return null;
                    }
            	} else {
                    EventLog.add("Fresh finished visit:"+v.getName());
                    visits.addElement(v);
            	}
            }
        } catch (Exception e) {
            EventLog.addError("Failed to load light visits.", e);
            // If the query itself fails, every stored visit of every operator is deleted, and the
            // visits gathered so far are still returned.
            deleteAllVisits();
        }
        return visits;
    }

    public void deleteAllVisits() {
        try {
            EventLog.add("Removing all visits...");
            PersistableManager.getInstance().deleteAll(Visit.class);
        } catch (Exception e) {
        	EventLog.addError("Failed to remove all visits.", e);
        }
    }
}
