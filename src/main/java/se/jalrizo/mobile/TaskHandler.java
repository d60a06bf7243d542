package se.jalrizo.mobile;

import java.util.Date;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import se.jalrizo.mobile.data.TaskMessage;
import se.jalrizo.mobile.data.VisitTaskMessage;
import se.jalrizo.mobile.dm800.TaskMessagePost;
import se.jalrizo.mobile.storage.TaskMessageStorage;
import se.jalrizo.mobile.util.CalendarUtil;
import se.jalrizo.mobile.util.StringUtil;

/**
 * Holds task messages ordered by time to send, persisted in storage, and sends only the head of
 * the queue, one at a time.
 */
public class TaskHandler {
	public static TaskHandler get() {
		return SessionHandler.get().getTaskHandler();
	}
	
	private Timer timer = new Timer();
	private TimerTask tmQueueTimerTask;
	private TaskMessageStorage tmStorage = new TaskMessageStorage();
	private Vector tmQueue;
	/**
	 * 1000 * 60 * 3 = 180000 ms.
	 */
	private long queueCheckInterval = 1000L * 60L * 3L; // 3 minutes
	/**
	 * While set and still in the future, no new send starts. It is set 300 s ahead when a send
	 * starts and cleared on ack or nack.
	 */
	Date taskBeingSentRetryTime;
	
	public TaskHandler() {
		// Loaded from storage, so queued messages survive restarts.
		tmQueue = tmStorage.loadAll();
	}
	
	/**
	 * Puts the message into the queue and checks if sending is possible.
	 * If it is, the task message will be sent instead of scheduled for later sending.
	 * @param tm The task message to put into the queue.
	 */
	public void sendTask(TaskMessage tm) {
		// With no queue the message is neither stored nor sent.
		if (tmQueue == null)
			return;

		// set when the message was put into the queue
		tm.setWhenPutIntoQueueTime();
		// add task at the right position
		addToQueueAccordingToSendTime(tm);
		// store it to permanent memory
		tmStorage.store(tm);
		// see if we can send the message, otherwise schedule it to be sent later
		checkTmQueue();
	}

	/**
	 * Inserts before the first message with a strictly later time. With times 5, 10, 10, 20, a new
	 * 10 lands after both 10s and before 20.
	 */
	protected synchronized void addToQueueAccordingToSendTime(TaskMessage tm) {
		int index = 0;
		for(Enumeration e = tmQueue.elements(); e.hasMoreElements();) {
			TaskMessage existingTm = (TaskMessage) e.nextElement();
			if (existingTm.getTimeToSend().getTime() > tm.getTimeToSend().getTime()) {
				tmQueue.insertElementAt(tm, index);
				// jepp, we have our index here and has received 
				// this Task its proper position.
				return;
			}
			index++;
		}
		// or else we have to handle the tm
		// for the /end/ of the queue
		tmQueue.addElement(tm);
	}
	
	/**
	 * @return The number of TaskMessages in the queue.
	 */
	public int getQueueSize() {
		return tmQueue.size();
	}
	
	public synchronized void checkTmQueue() {
		EventLog.add("Checking TaskMessage Queue.");
		// When not logged in this returns without rescheduling, so periodic checks stop until
		// checkTmQueue is called again.
		cancelTmQueueCheck();
		// nothing is sent while not logged in
		if (!SessionHandler.get().isLoggedIn())
			return;
		
		// The head has the earliest send time, so only it needs checking.
		if (tmQueue.size() > 0 &&
				(taskBeingSentRetryTime == null ||
				taskBeingSentRetryTime.getTime() < CalendarUtil.getTime().getTime())) {
			EventLog.add("Found queued TaskMessage.");
			EventLog.add("TmQueue: " + StringUtil.join(tmQueue, ", "));
			final TaskMessage tm = (TaskMessage) tmQueue.firstElement();
			// is it time to send?
			if (tm.getTimeToSend().getTime() <= CalendarUtil.getTime().getTime()) {
				// set retry time for this taskmessage
				taskBeingSentRetryTime = CalendarUtil.addSeconds(CalendarUtil.getTime(), 300);
				Dm80Handler.get().send(new TaskMessagePost(tm) {
					public void onAck() {
						synchronized (TaskHandler.this) { // as checkTmQueue, which sends while holding it
						// remove the TaskMessage reference
						taskBeingSentRetryTime = null;
						EventLog.add("Removing TaskMessage from queue.");
						// checkTmQueue is called again while holding the monitor, which works
						// because Java monitors are reentrant.
						tmQueue.removeElement(tm);
						// and delete from the storage
						tmStorage.delete(tm);
						// well, then it's time to check if there are more tm's to be sended
						checkTmQueue();
						}
					}
					public void onNack() {
						synchronized (TaskHandler.this) {
						// remove the TaskMessage reference
						taskBeingSentRetryTime = null;
						EventLog.add("Scheduling the TaskMessage for later.");
						// remove the old entry in queue
						tmQueue.removeElement(tm);
						// make sure it is not sent during the next 10 minutes
						tm.setTimeToSend(CalendarUtil.addSeconds(CalendarUtil.getTime(), 60 * 10));
						// and re-add it again
						addToQueueAccordingToSendTime(tm);
						// well, then it's time to check if there are more tm's to be sended
						checkTmQueue();
						}
					}
					public String toString() {
						return tm instanceof VisitTaskMessage ? "VisitTaskMessagePost" : "AlarmTaskMessagePost";
					}
				});
			} else {
				EventLog.add("The TaskMessage was scheduled to be sent later.");
			}
		}
		// schedule check for later
		scheduleTmQueueCheck();
	}
	
	/**
	 * Cancelling first keeps at most one pending check.
	 */
	void scheduleTmQueueCheck() {
		cancelTmQueueCheck();
		tmQueueTimerTask = new TimerTask() {
			public final void run() {
				checkTmQueue();
			}
		};
		// A one-shot task. Each run reschedules itself through checkTmQueue, giving a check every
		// 3 minutes.
		timer.schedule(tmQueueTimerTask, queueCheckInterval);
	}
	
	public synchronized void cancelTmQueueCheck() {
		if (tmQueueTimerTask != null) {
			tmQueueTimerTask.cancel();
			tmQueueTimerTask = null;
		}
	}
	
	/**
	 * Only storage is cleared. The in-memory queue keeps its messages.
	 */
	public void deleteAllTasks() {
		tmStorage.deleteAllTasks();
	}
}
