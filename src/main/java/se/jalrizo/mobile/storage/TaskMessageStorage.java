/*
 * Saves, deletes and reloads the queue of task messages, which are kept as two separate Floggy
 * classes, AlarmTaskMessage and VisitTaskMessage. loadAll reads each class sorted by the time the
 * message entered the queue and appends both into one Vector. If loading fails, every stored task
 * is deleted.
 */
package se.jalrizo.mobile.storage;

import java.util.Vector;

import net.sourceforge.floggy.persistence.Comparator;
import net.sourceforge.floggy.persistence.FloggyException;
import net.sourceforge.floggy.persistence.ObjectSet;
import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.PersistableManager;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.data.AlarmTaskMessage;
import se.jalrizo.mobile.data.TaskMessage;
import se.jalrizo.mobile.data.VisitTaskMessage;

public class TaskMessageStorage {

	
    
    
    public TaskMessageStorage(){
    	
    }
    public void store(TaskMessage tm) {
    	try {
			// Only the two stored subtypes are saved; any other TaskMessage is skipped with no log
			// entry.
			if (tm instanceof AlarmTaskMessage) PersistableManager.getInstance().save(tm);
			else if (tm instanceof VisitTaskMessage) PersistableManager.getInstance().save(tm);
		} catch (FloggyException e) {
			EventLog.addError("Failed to save task message.", e);
		}
    }


    public void delete(TaskMessage tm) {
    	try {
			// Dispatches the same way as store, so other TaskMessage subtypes are not deleted.
			if (tm instanceof AlarmTaskMessage) PersistableManager.getInstance().delete(tm);
			else if (tm instanceof VisitTaskMessage) PersistableManager.getInstance().delete(tm);
		} catch (FloggyException e) {
			EventLog.addError("Failed to delete task message.", e);
		}
    }
    
    public Vector loadAll(){
    	Vector queue = new Vector();
    	
    	 try {
            // All alarm messages come before all visit messages, so order holds within each type
            // but not across them: an alarm queued at 10:05 still comes before a visit queued at
            // 10:00.
            ObjectSet messages = PersistableManager.getInstance().find(AlarmTaskMessage.class, null, new TaskQueuedComparator());
            for(int i=0;i<messages.size();i++) {
            	EventLog.add("Loading stored TaskMessage.");
            	queue.addElement(messages.get(i));
            }
            messages = PersistableManager.getInstance().find(VisitTaskMessage.class, null, new TaskQueuedComparator());
            for(int i=0;i<messages.size();i++) {
            	EventLog.add("Loading stored TaskMessage.");
            	queue.addElement(messages.get(i));
            }    	 
    	 } catch(Exception e) {
             EventLog.addError("Failed to load all task messages.", e);
             // The vector may already hold messages read before the failure, and they are still
             // returned even though storage is now cleared.
             deleteAllTasks();
         }
    	 return queue;
    }

    /**
     * Sorts ascending by queue time, comparing the longs directly rather than subtracting them,
     * which avoids overflow when narrowing to int.
     */
    class TaskQueuedComparator implements Comparator {
    	public int compare(Persistable o1, Persistable o2){
    		TaskMessage p1 = (TaskMessage) o1;
    		TaskMessage p2 = (TaskMessage) o2;
    		if(p1.getTimeWhenPutIntoQueue().getTime() < p2.getTimeWhenPutIntoQueue().getTime()) return -1;
    		if(p1.getTimeWhenPutIntoQueue().getTime() > p2.getTimeWhenPutIntoQueue().getTime()) return 1;
    		return 0;
    		
    	}
    }
   
    
    
    public void deleteAllTasks() {
        try {
            EventLog.add("Removing all tasks...");
            PersistableManager.getInstance().deleteAll(AlarmTaskMessage.class);
            // Both deletes share one try, so if removing alarm messages fails, the visit messages
            // stay in storage.
            PersistableManager.getInstance().deleteAll(VisitTaskMessage.class);
        } catch (Exception e) {
            EventLog.addError("Failed to remove all tasks.", e);
        }

    }
    

}
