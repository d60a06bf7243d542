/*
 * Keeps the logged-in user's visit data in memory, fetches it from the server, saves it with
 * Floggy and merges it with visits stored on the device. The visit data is the service list, the
 * cancel and missed reason lists, the planned visits and activities, and person info. After login,
 * requestRequiredData either hands off to the alarm side or sends one multi-list request. Its
 * response fills requiredData, merges stored started visits into the planned list and schedules a
 * person-info refresh. One Timer runs two one-shot tasks: a delayed person-info update and a
 * started-visit reminder that reschedules itself. Callbacks from the network and the timer push
 * their UI work onto the Worker as TmWorkerTask objects.
 */
package se.jalrizo.mobile;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import net.sourceforge.floggy.persistence.Filter;
import net.sourceforge.floggy.persistence.FloggyException;
import net.sourceforge.floggy.persistence.ObjectSet;
import net.sourceforge.floggy.persistence.Persistable;
import net.sourceforge.floggy.persistence.PersistableManager;

import org.kalmeo.kuix.widget.TextArea;
import org.kalmeo.util.worker.Worker;

import se.jalrizo.mobile.data.PersonInfoData;
import se.jalrizo.mobile.data.RequiredVisitData;
import se.jalrizo.mobile.data.User;
import se.jalrizo.mobile.data.VisitTaskMessage;
import se.jalrizo.mobile.dm800.ListRequest;
import se.jalrizo.mobile.dm800.MultiListRequest;
import se.jalrizo.mobile.dm800.data.PersonInfo;
import se.jalrizo.mobile.dm800.data.PersonnelActivity;
import se.jalrizo.mobile.dm800.data.Service;
import se.jalrizo.mobile.dm800.data.TesListItem;
import se.jalrizo.mobile.dm800.data.Visit;
import se.jalrizo.mobile.storage.VisitStorage;
import se.jalrizo.mobile.ui.PopupWithButtons;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.TitleBar;
import se.jalrizo.mobile.ui.TmAlerts;
import se.jalrizo.mobile.ui.TmWorkerTask;
import se.jalrizo.mobile.ui.UiUtil;
import se.jalrizo.mobile.ui.alarm.MonitoredAlarmsPage;
import se.jalrizo.mobile.ui.visit.PlannedVisitsPage;
import se.jalrizo.mobile.ui.visit.VisitPage;
import se.jalrizo.mobile.util.CalendarUtil;
import se.jalrizo.mobile.util.FloggyUtil;

public class VisitHandler {
	
	/**
	 * Set by requestRequiredData and read by the person-info timer task, which uses it to reload
	 * stored person info and to request a fresh list.
	 */
	String lastTeamId;
	
	/**
	 * Shared by both timer tasks; once it is cancelled, Timer.schedule throws
	 * IllegalStateException, which schedulePersonInfoUpdate catches.
	 */
	private Timer timer = new Timer();
	/**
	 * Non-null while an update is scheduled or its request is in flight; schedulePersonInfoUpdate
	 * does nothing while it is set, so at most one update is pending, and the request callbacks
	 * clear it through unblockPersonInfoUpdates.
	 */
	private TimerTask personInfoUpdateTask;
	/**
	 * Non-null while a reminder check is pending; checkStartedVisits clears it so that the next
	 * scheduleStartedVisitReminder call can queue a new one.
	 */
	private TimerTask startedVisitsCheckTimerTask;
	
	private RequiredVisitData requiredData = new RequiredVisitData();
	PersonInfoData personInfoData = new PersonInfoData();
	
	/**
	 * Null until loadStoredVisits runs; after that it holds the user's stored visits except
	 * unfinished started ones, which live in the planned list instead.
	 */
	private Vector storedVisits;
	
	/** Battery status of BT-tags. Key is tag rfid, value is a battery status string. */
	private Hashtable btTagBatteryStatus = new Hashtable();
	
	/**
	 * Returns the instance held by the current SessionHandler, not a static singleton of this
	 * class.
	 */
	public static VisitHandler get() {
		return SessionHandler.get().getVisitHandler();
	}
	
	public Vector getPersonInfoList() {
		return ensureVector(this.personInfoData.personInfoList);
	}

	public Vector getServiceList() {
		return ensureVector(this.requiredData.serviceList);
	}
	
	public Vector getVisitExceptionCancel() {
		return ensureVector(this.requiredData.visitExceptionCancel);
	}
	
	public Vector getVisitExceptionMissed() {
		return ensureVector(this.requiredData.visitExceptionMissed);
	}

	public Vector getPlannedVisits() {
		return ensureVector(this.requiredData.plannedVisits);
	}
	
	/**
	 * Uses stored data only when exactly one RequiredVisitData record matches the current user;
	 * with zero or several matches it starts from empty data bound to that user.
	 */
	public void loadRequiredData() {
		
		EventLog.add("Loading stored RequiredData...");
		
		try {
			ObjectSet set = PersistableManager.getInstance().find(
					RequiredVisitData.class,
					new RequiredDataOperatorFilter(SessionHandler.get().getUser()),
					null);
			
			if (set.size() == 1) {
				this.requiredData = (RequiredVisitData)set.get(0);

				// Remove visits that started more than a day ago and activities that have already ended
				
				Date aDayAgo = CalendarUtil.addDays(CalendarUtil.getTime(), -1);
				Date now = CalendarUtil.getTime();
				// Expired items are collected first and removed afterwards, because removing from
				// a Vector while enumerating it shifts the elements and skips the one after each
				// removal.
				Vector expiredItemsToRemove = new Vector();
				
				Vector plannedVisits = getPlannedVisits();
				
				Enumeration e = plannedVisits.elements();
				while (e.hasMoreElements()) {
					Object o = e.nextElement();
					if (o instanceof Visit) {
						Visit visit = (Visit)o;
						// A visit is dropped when it started more than 24 hours before load time,
						// so a visit started at 08:00 yesterday is gone when loading at 09:00
						// today.
						if (visit.getStartTime().getTime() < aDayAgo.getTime()) {
							expiredItemsToRemove.addElement(visit);
						}
					} else if (o instanceof PersonnelActivity) {
						PersonnelActivity act = (PersonnelActivity)o;
						// An activity is dropped as soon as its expected end time, compared in
						// epoch milliseconds, is earlier than the current time.
						if (act.getExpectedEndTime() < now.getTime()) {
							expiredItemsToRemove.addElement(act);
						}
					}
				}

				e = expiredItemsToRemove.elements();
				while (e.hasMoreElements()) {
					Object o = e.nextElement();
					plannedVisits.removeElement(o);
					// Each expired item is also passed to FloggyUtil.deletePersistable, so it is
					// removed from storage as well as from the in-memory list.
					FloggyUtil.deletePersistable(o);
				}
				
				
				EventLog.add("Finished loading stored RequiredData.");
			} else {
				
				EventLog.add("Didn't find matching RequiredData.");
				
				this.requiredData = new RequiredVisitData();
				this.requiredData.user = SessionHandler.get().getUser();
			}
		} catch (Exception e) {
			EventLog.addError("Failed to load required data.", e);
			try {
				PersistableManager.getInstance().deleteAll(RequiredVisitData.class);
				EventLog.addError("Deleted all stored required data.", e);
			} catch (FloggyException e1) {
				EventLog.addError("Failed to delete all stored required data.", e);
			}
		}
	}
	
	/**
	 * Saves only when flagged; if the save fails after deleteAll, the flag stays true and the next
	 * call retries.
	 */
	public void storePersonInfoData() {
		if (!personInfoData.hasUnsavedChanges) {
			return;
		}
		try {
			PersistableManager.getInstance().deleteAll(PersonInfoData.class);
			PersistableManager.getInstance().save(this.personInfoData);
			this.personInfoData.hasUnsavedChanges = false;
		} catch (Exception e) {
			EventLog.addError("Failed to save person info data.", e);
		}
	}
	
	/**
	 * deleteAll removes the records of every user before saving, so only one RequiredVisitData
	 * survives, which is the single match loadRequiredData expects.
	 */
	public void storeRequiredData() {
		if (!requiredData.hasUnsavedChanges) {
			return;
		}

		try {
			EventLog.add("Deleting all previous RequiredData...");
			PersistableManager.getInstance().deleteAll(RequiredVisitData.class);
			
			EventLog.add("Storing RequiredData...");
			PersistableManager.getInstance().save(this.requiredData);
			
			this.requiredData.hasUnsavedChanges = false;
			
			EventLog.add("Finished storing RequiredData...");
		} catch (Exception e) {
			EventLog.addError("Failed to save required data.", e);
		}
	}

	/**
	 * Returns null before loadStoredVisits has run; storeFinishedVisit depends on it being loaded.
	 */
	public Vector getStoredVisits() {
		return storedVisits;
	}
	public void loadStoredVisits() {

		try {
			EventLog.add("Loading stored visits...");
			this.storedVisits = VisitStorage.get().getLightVisits(SessionHandler.get().getUserName());
			EventLog.add("Finished loading stored visits.");
			
			
			// Started visits in the storage are merged with the planned visits list:
			// finished ones are removed from the planned list, unfinished ones are
			// put into the planned list and taken out of the stored visits list.
			Vector unfinishedVisits = new Vector();
			Vector plannedVisits = getPlannedVisits();
			for (int i = 0; i < this.storedVisits.size(); i++) {
				Visit v = (Visit)this.storedVisits.elementAt(i);
				
				if (v.isStarted()) {
					// Relies on Visit.equals to match a stored copy to its scheduled entry; for
					// example, stored A finished, B started but not finished and C never started:
					// A leaves the planned list, B replaces or is prepended, and C stays only in
					// the stored list.
					int index = plannedVisits.indexOf(v);
					
					if (v.isFinished()) {
						if (index != -1) {
							plannedVisits.removeElementAt(index);
							EventLog.add("Removed scheduled but finished visit:" + v.getKey());
						}
					} else {
						if (index != -1) {
							// Overwrite the scheduled visit with the stored started one
							plannedVisits.setElementAt(v, index);
							EventLog.add("Merged visit:" + v.getKey());
						} else {
							// A started visit with no scheduled entry goes to the front, so
							// getFirstStartedVisit finds it before the scheduled ones.
							plannedVisits.insertElementAt(v, 0);
							EventLog.add("Added unfinished visit:" + v.getKey());
						}
						
						unfinishedVisits.addElement(v);
					}
				}
			}
			// Removal happens after the index loop, because removing inside it would shift the
			// elements and skip the next visit.
			for (int i = 0; i < unfinishedVisits.size(); i++) {
				storedVisits.removeElement(unfinishedVisits.elementAt(i));
			}
			
			// Started only after the merge, so the first check sees the started visits that now
			// sit in the planned list.
			scheduleStartedVisitReminder();
			
		} catch (Exception ex) {
			// On any failure all stored visits are deleted and the handler continues with an empty
			// stored list.
			EventLog.addError("loadStoredVisits():" + ex.getMessage(), ex);
			VisitStorage.get().deleteAllVisits();
			this.storedVisits =  new Vector();
		}
	}
	
	/**
	 * For anything that is not a Vector, including null, it returns a new empty Vector that is not
	 * assigned back, so elements added to it are not kept in the source field.
	 */
	private Vector ensureVector(Object data) {
		if (data instanceof Vector) return (Vector)data;
		else return new Vector();
	}
	
	/**
	 * Sends the team id and the current list's date joined by a comma, with the literal "null"
	 * when no date exists; the response replaces the whole list and marks it for
	 * storePersonInfoData.
	 */
	public void requestPersonInfo(String teamId) {
		TitleBar.enableLoadingMode(true);
		
		Date personInfoDate = this.personInfoData.getPersonInfoListDate();
		String personInfoDateStr = personInfoDate == null ? "null" : CalendarUtil.getDateString(personInfoDate);
		
		Dm80Handler.get().send(new ListRequest("PersonInfo", "TeamID", teamId + "," + personInfoDateStr) {
			public void onResponse(Object data) {
				personInfoData.personInfoList = ensureVector(data);
				personInfoData.updatePersonInfoListDate();
				personInfoData.hasUnsavedChanges = true;
				
				// Clears the pending update task so that a later schedulePersonInfoUpdate can
				// queue another one.
				unblockPersonInfoUpdates();
				
				EventLog.add("Received person info.");
				
				// Only the monitored alarms page or the planned visits page is reloaded, whichever
				// is shown, checked in that order.
				Worker.instance.pushTask(new TmWorkerTask() {
					public boolean runProtected() {
						if (MonitoredAlarmsPage.get().isShown()) {
							MonitoredAlarmsPage.get().showReloaded();
						} else if (PlannedVisitsPage.get().isShown()) {
							PlannedVisitsPage.get().showReloaded();
						}
						TitleBar.enableLoadingMode(false);
						return true;
					}
				});
			}
			public void onFailureOrTimeout() {
				unblockPersonInfoUpdates();
				
				Worker.instance.pushTask(new TmWorkerTask() {
					public boolean runProtected() {
						TitleBar.enableLoadingMode(false);
						EventLog.add("Failed to get person info.");
						return true;
					}
				});
			}
			public String toString() {
				return "PersonInfoListRequest";
			}
		});
	}

	
	public String getLastTeamId() {
		return lastTeamId;
	}
	
	public void requestRequiredData(String teamId) {
		lastTeamId = teamId;
		
		// Drops any pending person-info update so the schedule call below starts from a clean
		// state.
		unblockPersonInfoUpdates();
		
		EventLog.add("Requesting required data.");
		this.requiredData.user = SessionHandler.get().getUser();
		
		// When not in action mode, no visit data is fetched: alarm reasons and stored alarms are
		// loaded and the monitored alarms page is shown.
		if (!SessionHandler.get().getSettings().isActionMode()) {
			AlarmHandler.get().requestReasonList();
			AlarmHandler.get().loadStoredAlarms();
			
			schedulePersonInfoUpdate();

			Worker.instance.pushTask(new TmWorkerTask() {
				public boolean runProtected() {
					MonitoredAlarmsPage.get().show();
					
					return true;
				}
			});

			return;
		}
		

		TitleBar.enableLoadingMode(true);

		// The four lists are requested in a fixed order, and the response handler reads the
		// results by that position.
		Dm80Handler.get().send(new MultiListRequest(new ListRequest[] {
				new ListRequest("TESList", "Category", "SERVICELIST"),
				new ListRequest("TESList", "Category", "VISITEXCEPT_CANCEL"),
				new ListRequest("TESList", "Category", "VISITEXCEPT_MISSED"),
				new ListRequest("PersonnelSchedule", "PersonnelID", SessionHandler.get().getUser().personnelId)
			}) {
			public void onResponse(Object data) {
				Vector v = ensureVector(data);
				// Any result count other than four is treated as a failed load and logs the user
				// out.
				if (v.size() != 4) {
					SessionHandler.get().logoutUser();
					TmAlerts.alertResponse(Texts.ALERT_ERROR_FAILED_TO_GET_DATA);
					return;
				}
				
				VisitHandler.this.requiredData.user = SessionHandler.get().getUser();
				
				// Service list
				{
					Vector tesListItems = ensureVector(v.elementAt(0));
					VisitHandler.this.requiredData.serviceList = new Vector(tesListItems.size());
					
					// Each TES list item becomes a Service with the item id as its id and the item
					// text as its name.
					for (int i = 0; i < tesListItems.size(); i++) {
						Service service = new Service();
						
						TesListItem item = (TesListItem)tesListItems.elementAt(i);
						service.id = item.itemId;
						service.name = item.itemText;
						
						VisitHandler.this.requiredData.serviceList.addElement(service);
					}
				}
				
				// Cancelled visits reason list
				VisitHandler.this.requiredData.visitExceptionCancel = ensureVector(v.elementAt(1));

				// Missed visits reason list
				VisitHandler.this.requiredData.visitExceptionMissed = ensureVector(v.elementAt(2));

				// Planned visits/Activities list
				VisitHandler.this.requiredData.plannedVisits = ensureVector(v.elementAt(3));

				VisitHandler.this.requiredData.hasUnsavedChanges = true;
				
				EventLog.add("Received required data.");
				
				// Runs after plannedVisits is replaced so that started visits stored on the device
				// are merged into the new list.
				loadStoredVisits();
				schedulePersonInfoUpdate();
				
				Worker.instance.pushTask(new TmWorkerTask() {
					public boolean runProtected() {
						TitleBar.enableLoadingMode(false);
						
						// For example, in alarm mode with no monitored alarms and three planned
						// visits, the planned visits page is shown.
						if (SessionHandler.get().getSettings().isAlarmMode() && (AlarmHandler.get().getMonitoredAlarms().size() > 0 || VisitHandler.get().getPlannedVisits().size() == 0)) {
							// When in alarm mode, display the monitored alarms page only if there are actual alarms being monitored
							// or there are no planned visits
							
							MonitoredAlarmsPage.get().show();
						} else {
							PlannedVisitsPage.get().show();
						}
						
						return true;
					}
				});
			}
			// On failure or timeout the user is logged out on the Worker thread and the loading
			// indicator is turned off.
			public void onFailureOrTimeout() {
				Worker.instance.pushTask(new TmWorkerTask() {
					public boolean runProtected() {
						SessionHandler.get().logoutUser();
						TitleBar.enableLoadingMode(false);
						TmAlerts.alert(Texts.ALERT_ERROR_FAILED_TO_GET_DATA);
						return true;
					}
					
				});
			}
			public String toString() {
				return "RequiredDataMultiListRequest";
			}
		});
	}
	
	
	/**
	 * Schedules only when no task is pending and the current person info is expired; the task
	 * checks expiry again when it runs.
	 */
	public void schedulePersonInfoUpdate() {
		if (this.personInfoUpdateTask != null) {
			return;
		}

		if (this.personInfoData.isPersonInfoExpired()) {
			
			this.personInfoUpdateTask = new TimerTask() {
				public final void run() {
					
					// A null list means nothing is in memory yet, so the stored data for
					// lastTeamId is loaded before expiry is checked again.
					if (personInfoData.personInfoList == null) {
						personInfoData = PersonInfoData.loadPersonInfoData(lastTeamId);
					}
					
					if (personInfoData.isPersonInfoExpired()) {
						Worker.instance.pushTask(new TmWorkerTask() {
							public boolean runProtected() {
								TmAlerts.alert(Texts.ALERT_UPDATING_PERSON_INFO, 120000);
								return true;
							}
						});
						
						requestPersonInfo(get().getLastTeamId());
					}
				}
			};
			
			try {
				// Runs once after 5000 ms; an IllegalStateException from a cancelled timer or a
				// reused task is swallowed, and the field stays set.
				timer.schedule(personInfoUpdateTask, 5000);
			} catch (IllegalStateException ex) {}
		}
	}
	

	/**
	 * Cancels a run that has not started yet and clears the field so that schedulePersonInfoUpdate
	 * can create a new task.
	 */
	synchronized void cancelPersonInfoUpdateTask() {
		if (this.personInfoUpdateTask != null) {
			this.personInfoUpdateTask.cancel();
			this.personInfoUpdateTask = null;
		}
	}
	
	public void unblockPersonInfoUpdates() {
		cancelPersonInfoUpdateTask();
	}
	
	/**
	 * Stores the visit on the device first, then sends a VisitTaskMessage with the person,
	 * operator, status and visit identifiers through TaskHandler.
	 */
	public void reportVisit(Visit visit, int status) {
		if (visit == null) return;
		
		EventLog.add(new StringBuffer("Reporting visit: ").append(visit.getKey()).append(" TimeSpent: ").append(visit.timeSpentOnVisit).toString());
		
		visit.operator = SessionHandler.get().getUserName();

		VisitStorage.get().storeVisit(visit);
		
		VisitTaskMessage tm = new VisitTaskMessage();
		tm.presenceVerificationMethod = visit.presenceVerificationMethod;
		if ("STT-BT-TAG".equals(visit.presenceVerificationMethod)) {
			// Popping removes the tag's battery status, so each recorded status is sent with only
			// one report.
			tm.btTagBatteryStatus = popBtTagBatteryStatus(visit.pInfo.rfid);
		}
		tm.ssn = visit.pInfo.ssn;
		tm.personnelId = SessionHandler.get().getPersonnelId();
		tm.operator = SessionHandler.get().getUserName();
		tm.status = status;
		tm.visitStartTime = visit.startTime;
		tm.visitId = visit.id;
		tm.exceptionGuid = visit.exceptionGuid;
		
		// Service ids are collected only for the serviced status; other statuses leave
		// performedServices unset.
		if (status == Visit.STATUS_SERVICED) {
			tm.performedServices = new Vector();
			Enumeration e = visit.performedServices.elements();
			while (e.hasMoreElements()) {
				Service s = (Service)e.nextElement();
				tm.performedServices.addElement(s.id);
			}
		}
		
		TaskHandler.get().sendTask(tm);
	}
	
	public void putBtTagBatteryStatus(String key, String status) {
		this.btTagBatteryStatus.put(key, status);
	}
	
	/**
	 * A null key returns null before Hashtable.remove, which would throw on null.
	 */
	public String popBtTagBatteryStatus(String key) {
		if (key == null) return null;
		return (String)this.btTagBatteryStatus.remove(key);
	}
	
	/**
	 * Removes a planned visit from the planned list, stores it and puts it first in the stored
	 * list; the stored list must already be loaded.
	 */
	public void storeFinishedVisit(Visit visit) {
		
		EventLog.add("Saving finished visit to flash.");
		
		visit.operator = SessionHandler.get().getUserName();

		if (visit.isPlanned()) {
			getPlannedVisits().removeElement(visit);
		}
		
		VisitStorage.get().storeVisit(visit);
		getStoredVisits().insertElementAt(visit, 0);
	}

	/**
	 * Linear scan that returns the first PersonInfo whose rfid equals the argument; the argument
	 * must be non-null because equals is called on it.
	 */
	public PersonInfo findPersonInfoByRFID(String rfid) {
		
		EventLog.add("Searching for PersonInfo by RFID.");
		
		Enumeration e = getPersonInfoList().elements();
		while (e.hasMoreElements()) {
			Object o = e.nextElement();
			if (o instanceof PersonInfo) {
				PersonInfo pi = (PersonInfo)o;
				if (rfid.equals(pi.rfid)) {
					EventLog.add("Found PersonInfo.");
					return pi;
				}
			} else {
				EventLog.add("Skipped invalid PersonInfo.");
			}
		}
		
		return null;
	}
	
	/**
	 * Same scan as findPersonInfoByRFID but compares getKey(); it also needs a non-null key.
	 */
	public PersonInfo findPersonInfoByKey(String key) {
		
		EventLog.add("Searching for PersonInfo by key.");
		
		Enumeration e = getPersonInfoList().elements();
		while (e.hasMoreElements()) {
			Object o = e.nextElement();
			if (o instanceof PersonInfo) {
				PersonInfo pi = (PersonInfo)o;
				if (key.equals(pi.getKey())) {
					EventLog.add("Found PersonInfo.");
					return pi;
				}
			} else {
				EventLog.add("Skipped invalid PersonInfo.");
			}
		}
		
		return null;
	}
	
	/**
	 * Same scan comparing the id field; a null id throws when the first PersonInfo is reached.
	 */
	public PersonInfo findPersonInfoById(String id) {
		
		EventLog.add("Searching for PersonInfo by id.");
		
		Enumeration e = getPersonInfoList().elements();
		while (e.hasMoreElements()) {
			Object o = e.nextElement();
			if (o instanceof PersonInfo) {
				PersonInfo pi = (PersonInfo)o;
				if (id.equals(pi.id)) {
					EventLog.add("Found PersonInfo.");
					return pi;
				}
			} else {
				EventLog.add("Skipped invalid PersonInfo.");
			}
		}
		
		return null;
	}
	
	/**
	 * Partly loaded visits are fully loaded only when unfinished; finished partial ones and those
	 * that fail to load are skipped and never matched.
	 */
	public Vector findPlannedVisitsByPersonInfo(PersonInfo pi) {

		EventLog.add("Searching for planned visits by PersonInfo.");
		
		Vector list = new Vector();
		if (pi == null) {
			EventLog.add("Aborting search, bad PersonInfo.");
			return list;
		}
		
		Vector plannedVisits = getPlannedVisits();
		Enumeration e = plannedVisits.elements();
		while (e.hasMoreElements()) {
			Object o = e.nextElement();
			if (o instanceof Visit) {
				Visit v = (Visit)o;
				
				if (!v.isFullyLoaded()) {
					if (!v.isFinished()) {
						try {
							v.loadFully();
						} catch (FloggyException e1) {
							EventLog.addError("Failed loading unfinished visit.", e1);
							continue;
						}
					} else {
						continue;
					}
				}
				
				// The comparison goes through PersonInfo.equals against the visit's pInfo, so all
				// visits for the same person are returned, in planned-list order.
				if (pi.equals(v.pInfo)) {
					EventLog.add("Found matching visit.");
					list.addElement(v);
				}
			}
		}

		return list;
	}
	
	/**
	 * Uses the same loading rules as findPlannedVisitsByPersonInfo but returns the first visit
	 * whose key matches, or null.
	 */
	public Visit findPlannedVisitByKey(String key) {

		EventLog.add("Searching for planned visit by Key.");
		
		if (key == null) {
			EventLog.add("Aborting search, bad key.");
			return null;
		}
		
		Vector plannedVisits = getPlannedVisits();
		Enumeration e = plannedVisits.elements();
		while (e.hasMoreElements()) {
			Object o = e.nextElement();
			if (o instanceof Visit) {
				Visit v = (Visit)o;
				
				if (!v.isFullyLoaded()) {
					if (!v.isFinished()) {
						try {
							v.loadFully();
						} catch (FloggyException e1) {
							EventLog.addError("Failed loading unfinished visit.", e1);
							continue;
						}
					} else {
						continue;
					}
				}
				
				if (key.equals(v.getKey())) {
					EventLog.add("Found matching visit.");
					return v;
				}
			}
		}

		return null;
	}

	
	/**
	 * Delay is 1000 * monitorReminderTimeout / 2 ms, so a setting of 300 gives a check after
	 * 150000 ms; it does nothing while a check is pending.
	 */
	public synchronized void scheduleStartedVisitReminder() {
		if (this.startedVisitsCheckTimerTask != null) {
			return;
		}
		
		this.startedVisitsCheckTimerTask = new TimerTask() {
			public final void run() {
				checkStartedVisits();
			}
		};
		
		this.timer.schedule(this.startedVisitsCheckTimerTask, 1000 * SessionHandler.get().getSettings().monitorReminderTimeout / 2);
	}
	
	/**
	 * When logged out it returns before clearing the task field, so no further reminder is
	 * scheduled from here.
	 */
	public synchronized void checkStartedVisits() {
		if (!(SessionHandler.get().isLoggedIn())) {
			return;
		}
		
		EventLog.add("Checking started visits.");
		
		this.startedVisitsCheckTimerTask = null;
		
		Visit lv = getFirstStartedVisit();
		if (lv != null) {
			
			// The reminder is skipped while an alarm reminder is due, an incoming alarm is being
			// handled, or the started visit is already open in the visit page.
			if (!AlarmHandler.get().shouldMonitoredAlarmReminderBeShown() && 
					!AlarmHandler.get().isHandlingIncomingAlarm() &&
					lv.isStarted() &&
					(!VisitPage.get().isShown() || !VisitPage.get().getVisit().equals(lv))) {
				
				EventLog.add("Found started visit.");
				
				Worker.instance.pushTask(new TmWorkerTask() {
					public boolean runProtected() {
						TmMIDlet.get().showApplication();
						// Reads the first started visit again at run time, because the list may
						// have changed since the check.
						showStartedVisitReminderAlert(getFirstStartedVisit());
						
						return true;
					}
				});
			}
			
			// Reschedules only while an unfinished started visit exists, so the reminders stop
			// once none is left.
			scheduleStartedVisitReminder();
		}
	}
	
	private void showStartedVisitReminderAlert(Visit firstStartedVisit) {
		EventLog.add("Showing stareted visit reminder.");
		
		PopupWithButtons c = new PopupWithButtons();
		TextArea text = new TextArea();
		text.setText(Texts.ALERT_STARTED_VISIT_REMINDER);
		c.add(text);
		// The Show Visit button carries TmCmd.ShowStartedVisit; the Back button has a null
		// command.
		c.add(UiUtil.createButton(Texts.CMD_SHOW_VISIT, TmCmd.ShowStartedVisit));
		c.add(UiUtil.createButton(Texts.CMD_BACK, null));

		
		TmAlerts.alertBlocking(c);
	}
	/**
	 * Returns the first visit in planned-list order that is started but not finished; activities
	 * and other types are ignored.
	 */
	public Visit getFirstStartedVisit() {
		Vector plannedVisits = getPlannedVisits();
		Enumeration e = plannedVisits.elements();
		while (e.hasMoreElements()) {
			Object o = e.nextElement();
			if (o instanceof Visit) {
				Visit v = (Visit)o;
				if (v.isStarted() && !v.isFinished()) {
					return v;
				}
			}
		}
		
		return null;
	}

	/**
	 * Cancels both pending timer tasks but keeps the shared Timer.
	 */
	public void cancelTimerTasks() {
		cancelPersonInfoUpdateTask();
		if (this.startedVisitsCheckTimerTask != null) {
			this.startedVisitsCheckTimerTask.cancel();
		}
	}
	
	private class RequiredDataOperatorFilter implements Filter {
		
		User user;
		
		public RequiredDataOperatorFilter(User user) {
			this.user = user;
		}
		
		public boolean matches(Persistable persistable) {
			RequiredVisitData rd = (RequiredVisitData)persistable;
			// Matches on User.equals, so loadRequiredData only sees records saved for the same
			// user.
			return (this.user.equals(rd.user));
		}
	}
	

}
