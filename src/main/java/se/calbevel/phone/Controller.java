package se.calbevel.phone;

import java.util.Timer;
import java.util.Vector;

import se.calbevel.phone.core.bt.Client;
import se.calbevel.phone.core.bt.ClientListener;
import se.calbevel.phone.core.bt.Inquirer;
import se.calbevel.phone.core.bt.InquirerListener;
import se.calbevel.phone.core.bt.Util;
import se.calbevel.phone.core.data.CareTakerLockItem;
import se.calbevel.phone.core.data.EventLog;
import se.calbevel.phone.core.data.LockItem;
import se.calbevel.phone.core.data.LogItem;
import se.calbevel.phone.core.data.Model;
import se.calbevel.phone.core.util.FileLogger;
import se.calbevel.phone.core.util.Time;
import se.calbevel.phone.core.web.PhoneActivationRequest;

/**
 * The Controller is the facade to the system core.
 * An app will create an instance of this class and connect to the 
 * core through that.
 */
public final class Controller implements API, SchedulerListener, ClientListener,
							InquirerListener, se.calbevel.phone.core.web.ClientListener {
	
	/**
	 * Handler to receive async events from core.
	 */
	private EventHandler handler;	
	
	/**
	 * Model for data storage.
	 */
	private Model model;
	
	/**
	 * Bluetooth client.
	 */
	private Client btClient;	
	
	/**
	 * Handle BT enquiries
	 */
	private Inquirer inquirer;
	
	/**
	 * Web client.
	 */
	private se.calbevel.phone.core.web.Client webClient;
	
	/**
	 * Currently logged in user.
	 */
	private String userName;
	
	/**
	 * Password for the logged in user.
	 */
	private String password;
	
	/**
	 * The lock item that is most recently used.
	 */
	private CareTakerLockItem currentLockItem;
	
	/**
	 * Delay before scheduler task is run the first time and
	 * peroid between scheduler task executions. 
	 */
	private long schedulePeriod = 60000;
	
	/**
	 * Scheduler, that is used to manage async system core
	 * tasks.
	 */
	private Timer timer;
	
	/**
	 * Task that will be run by the scheduler.
	 */
	private SchedulerTask schedulerTask;

	/**
	 * Used to track time changes so we can schedule
	 * time based events such as day change update of the log.
	 */
	private int lastDay = -1;
	
	/**
	 * Is we have an pending scheduler event not handled.
	 */
	private boolean pendingFlag = false;
	
	/**
	 * Create a controller instance set and initiate it.
	 */
	public Controller() {
		String btAddress = Util.getBTAddress();
		this.model = new Model(btAddress, CORE_VERSION, false);
		this.webClient = new se.calbevel.phone.core.web.Client(this, this.model);
		this.inquirer = new Inquirer(this, false, false);
	}	
	
	/**
	 * Set the event handler for core events.
	 * 
	 * @param handler the event handler
	 */
	public final void setEventHandler(EventHandler handler) {		
		this.handler = handler;
	}
	
	/**
	 * Unlock the id given.
	 */
	public final void unlock(String id) {		
		if (model.isLoggedIn()) {
			// command 1: unlock
			startLockOperation(id, Client.CLIENT_MODE_UNLOCK);
		} else {
			Event event = new Event(USER_NOT_LOGGED_IN);
			this.handler.onError(event);
		}
	}
	
	/**
	 * Lock the id given.
	 */
	public final void lock(String id) {
		if (model.isLoggedIn()) {
			// command 2: lock
			startLockOperation(id, Client.CLIENT_MODE_LOCK);
		} else {
			Event event = new Event(USER_NOT_LOGGED_IN);
			this.handler.onError(event);
		}		
	}
	
	/**
	 * Register a user.
	 */
	public final void register(String key, String id, String password) {		
		// Reformats a 16-character key into four dash-separated groups, e.g. "ABCD1234EFGH5678"
		// becomes "ABCD-1234-EFGH-5678". A key shorter than 16 characters throws
		// StringIndexOutOfBoundsException, and any characters past the 16th are dropped.
		key = key.substring(0,4) + "-" + key.substring(4,8) + "-" + key.substring(8,12) + "-" + key.substring(12,16);
	    // now that we have a license request we can request registration
	    PhoneActivationRequest par = new PhoneActivationRequest(key, model.getLocalBTAddress(),
				 														 id, password);
	    webClient.requestRegistration(par);		
	}
	
	/**
	 * Has the app been registred.
	 */
	public final boolean isRegistered() {
		return this.model.isRegistered();
	}
	
	/**
	 * Login a user to the system.
	 */
	public final void login(String id, String password) {		
		// remember us in class.
		this.userName = id;
		// The credentials are kept even when the login fails below. appHasLockedUI, the
		// post-update validation and the scheduled update check all reuse these plain values.
		this.password = password;

		if (model.isRegistered()) {
			// This only tests for empty strings. A null id or password throws here.
			if (!id.equalsIgnoreCase("") && !password.equalsIgnoreCase("")) {
				// set the credentials of the web client
				webClient.setCredentials(id, model.SHA256Digest(password));
			    // if our model is valid, we can load it, else we need to update it
			    if (model.isValid()) {
			    	// check if correct username and password
			    	if (model.validateUser(id, password)) {
						// Only a valid model with matching credentials starts the scheduler at
						// once. Otherwise the scheduler starts in webHandleCommandDone after a
						// successful CMD_DO_UPDATE and validation.
						startScheduler();
					} else {
						// update
						webClient.requestUpdate();
					}
			    } else {
					// update
			    	webClient.requestUpdate();
			    }
			} else {					
				Event event = new Event(USER_COULD_NOT_LOGIN);
				this.handler.onError(event);
			}
		} else {			
			Event event = new Event(APP_NOT_REGISTERED);
			this.handler.onError(event);								
		}
	}
	
	/**
	 * Tell the controller that the UI is locked by the app.
	 * This reduces calling back into the app when nothing can be
	 * done anyway.
	 */
	public final void appHasLockedUI(boolean locked) {
		if (locked) {
			// Deactivating also resets the tick count, so the next tick runs an update check.
			setSchedulerActive(false);
		} else {
			// validate the user
			if (model.validateUser(userName, password)) { 
				// build the caretakerLock
				model.buildCareTakersListV6();
				// The caretaker list is rebuilt before the scheduler is reactivated. Reactivating
				// resets the tick count to zero.
				setSchedulerActive(true);				
			} else {
				// validation failed
				Event event = new Event(USER_COULD_NOT_LOGIN);
				this.handler.onError(event);
			}
		}
	}
	
	/**
	 * Perform an update of the current key data.
	 */
	public final void updateKeyData() {		
		if (webClient != null) {
			webClient.requestUpdate();
		}
	}
	
	/**
	 * Do a search for nearby locks and phones.
	 */
	public final void searchForLocks() {
		inquirer.requestSearch();
	}
	
	/**
	 * Get the logout time from the model.
	 */
	public final int getLogoutTime() {
		return model.getLogoutTime();
	}	
	
	/**
	 * Initiate an lock operation by bluetooth.
	 */
	private void startLockOperation(String address, int command) {
		// find the information for either an alias or a lock mac
		if (model.isExternalSystem()) {
			// Depending on the model, the id is an external id or a lock BT address.
			currentLockItem = model.getCTLIForExtId(address);
		} else {
			currentLockItem = model.getCTLIForBTAddr(address);			
		}
		// we have model item, start BT client that will open the lock
		if (currentLockItem != null) {			
			// currentLockItem is kept after the operation ends. btHandleConnectionDone reads it
			// for the log item and the unlock follow-ups.
			btClient = new Client(model, this, currentLockItem, command);
		} else {
			Event event = new Event(NO_LOCK_FOR_CARETAKER);
			this.handler.onError(event);
		}
	}
	
	/**
	 * Start scheduler to manage async core events.
	 */
	private void startScheduler() {		
		// The list is rebuilt on every login. Only the first login creates the timer; later logins
		// reuse it and just reactivate the task, which resets its tick count.
		model.buildCareTakersListV6();
        // tick...
    	if (timer != null) {                		
            schedulerTask.setActive(true);
    	} else {
    		timer = new Timer();
    		schedulerTask = new SchedulerTask(this);
    		schedulerTask.setActive(true);
            // The first tick comes one schedulePeriod after login (60000 ms, one minute), then one
            // tick every minute.
            timer.schedule(schedulerTask, schedulePeriod, schedulePeriod);
    	}
		Event event = new Event(USER_LOGGED_IN);
		if (this.handler != null) { 
			this.handler.onComplete(event);
		}					        		                
	}
	
	/**
	 * Gets the list of careketaker items from the model.
	 * Returns an empty vector if user has not
	 * logged in or careTakers are set to hidden.
	 * 
	 * @return vector with active CareTakerLockItems
	 */
	public final Vector getCareTakers() {
		if (model.isLoggedIn() && !model.isCTListHidden()) {
			return model.getActiveCareTakers();
		} else {
			return new Vector();
		}
	}	
	
	/**
	 * Do a logout, session wise.
	 */
	private void logOut() {
	    // Only the password is cleared. userName and the web client credentials are left as they
	    // are.
	    password = "";
	    model.inValidateUser();
	    FileLogger.logMsg("doLogOut", FileLogger.AREA_MISC, FileLogger.INFO);
	}
		
	/**
	 * Set if the scheduler task should run actions or not.
	 * This also resets the scheduler ticker.
	 */
	private void setSchedulerActive(boolean state) {
		if (schedulerTask != null) {
			schedulerTask.setActive(state);
		}
	}
	
    /**
     * Upload events to web service.
     */
    public final void uploadEvents() {
        webClient.requestCommand(se.calbevel.phone.core.web.Client.CMD_UPLOAD_EVENTS);
    }
	
    /**
     * Upload data files to the server once per day.
     */
    public final void uploadDataFiles() {
    	byte[] time = Time.getTime();
    	// new day, time to upload the data to the server
    	if (time[2] != lastDay) {
	        lastDay = time[2]; // set the stamp
	        webClient.requestCommand(se.calbevel.phone.core.web.Client.CMD_UPLOAD_DATA);
    	}
    }
    
    /**
     * Interface method to get events from bluetooth client.
     * @see se.calbevel.phone.core.bt.ClientListener#btHandleConnectionDone(int)
     */
	public final void btHandleConnectionDone(int eventCode) {
		// statusCode 16 marks events that get no log entry. followUp is set only for a completed
		// unlock.
		int followUp = 0, statusCode = 0;		
		// indicate that we are no longer alive
		btClient = null;
		if (eventCode == LOCK_COMPLETE) {
			statusCode = EventLog.EVENT_LOCK;
		} else if (eventCode == UNLOCK_COMPLETE) {
			followUp = 1; // run the follow-up requests after an unlock
			statusCode = EventLog.EVENT_UNLOCK;
		} else if (eventCode == Client.CLIENT_MODE_ARRIVE) {
			statusCode = EventLog.EVENT_ARRIVE;
		} else if (eventCode == Client.CLIENT_MODE_LEAVE) {
			statusCode = EventLog.EVENT_LEAVE;
		} else {
			// we don't save a log on any other event
			statusCode = 16; 
		}
		
		// create event log items
		if (statusCode != 16) {
			// Uses the most recent currentLockItem, including for the arrive and leave codes.
			LogItem logItem = new LogItem(model.getUserName(), model.getLocalBTAddress(),
							 Util.addressToHex(currentLockItem.getLockBTAddress()),
							 statusCode);
			EventLog.saveLogItem(logItem);
		}
		// create event for the app
		Event event = new Event(eventCode);
		if (this.handler != null) {
			this.handler.onComplete(event);
		} else {
			FileLogger.logMsg("No event handler set!", FileLogger.AREA_BT, FileLogger.ERROR);
		}
		// after an unlock, report to the server as the lock flags require
		if (followUp == 1) {			
			// Server follow-ups run only for protocol version 6 or higher. The event upload below
			// runs after every unlock, whatever the version.
			if (model.getProtocolVersion() >= 6) {				
				if (currentLockItem.testLockFlag(LockItem.LOCK_CHECK_FOR_COVERAGE_FLAG)) {
				   webClient.requestTestCoverage();	    
				}
				// Refetches the key file for only the unlocked lock.
				if (currentLockItem.testLockFlag(LockItem.LOCK_DOWNLOAD_KEYLIST_ONLINE_FLAG) || model.passThruWasUsed() || model.tmpKeyWasUsed()) {
					// on the lock item that was unlocked
					Vector locks = new Vector();
					locks.addElement(Util.addressToHex(currentLockItem.getLockBTAddress()));
					webClient.requestKeyFiles(locks, 0);
				}
				// tmpKeyWasUsed is cleared only when CMD_REPORT_SEEDS succeeds, so a failed report
				// is retried after the next unlock.
				if ((currentLockItem.testLockFlag(LockItem.LOCK_UPLOAD_SEEDS_FLAG) || model.tmpKeyWasUsed()) && (model.seedsSupported())) {
					webClient.requestReportSeeds(model.getCurrentLockAddr(), model.getCurrentLockSeeds());
				}
			}
			// This runs after the unlock log item is saved above.
			uploadEvents();					
		}		
	}
	
    /**
     * Interface method to forward errors from bluetooth client.
     * @see se.calbevel.phone.core.bt.ClientListener#btHandleError(int)
     */
	public final void btHandleError(int eventCode) {
		Event event = new Event(eventCode);
		if (this.handler != null) {
			this.handler.onError(event);
		} else {
			FileLogger.logMsg("No event handler set!", FileLogger.AREA_BT, FileLogger.ERROR);
		}		
	}
    
    /**
     * Cancel a web request running in a new thread.
     */
    public final void cancelWebRequest() {    	
    	webClient.cancelRequest();
    }
	
    /**
     * Interface method to get events from web client.
     * @see se.calbevel.phone.core.web.ClientListener#webHandleCommandDone(int, int)
     */
	public final void webHandleCommandDone(int request, int result) {
		// registration request
		if (request == se.calbevel.phone.core.web.Client.CMD_REGISTER) {
			 if (result == 0) {
				 // Settings are refreshed before the app is told that registration succeeded.
				 webClient.refreshSettings();
				 Event event = new Event(request);
				 if (this.handler != null) {
					 this.handler.onComplete(event);
				 }
			 } else if (result == INVALID_LICENSE_KEY) {
				Event event = new Event(result);
				if (this.handler != null) {
					this.handler.onError(event);
				}				    
			} else if (result == LIC_KEY_ALREADY_USED) {
				Event event = new Event(result);
				if (this.handler != null) {
					this.handler.onError(event);					
				}				    
			} else if (result == LICENCES_EXCEEDED) {
				Event event = new Event(result);
				if (this.handler != null) {
					this.handler.onError(event);					
				}				    
			} else {
				String msg = "Unknown error: " + webClient.getLastException();
			    Event event = new Event(UNKNOWN_ERROR, msg);
				if (this.handler != null) {
					this.handler.onError(event);
				}				    
			}
		}
		// Handle the update request.
		if (request == se.calbevel.phone.core.web.Client.CMD_DO_UPDATE) {
			if (result == USER_COULD_NOT_LOGIN) {
				FileLogger.logMsg("Could not login to do update!", FileLogger.AREA_WEB, FileLogger.ERROR);
			    Event event = new Event(result);
				if (this.handler != null) {
					this.handler.onError(event);
				}				    								
			} else if (result == 0) {
			    FileLogger.logMsg("Update done. Will validate now...", FileLogger.AREA_WEB, FileLogger.INFO);					
			    // The app is told the update completed before validation runs. It can therefore
			    // get this event followed by USER_COULD_NOT_LOGIN.
			    Event event = new Event(PHONE_UPDATE_COMPLETE);
				if (this.handler != null) {
					this.handler.onComplete(event);
				}				    								
				// This validates the plain password stored by login. On success, startScheduler
				// sends USER_LOGGED_IN.
				if (model.validateUser(userName, password)) {
					startScheduler();
				} else {
					// give the user a second chance								
					event = new Event(USER_COULD_NOT_LOGIN);
				    if (this.handler != null) {
				    	this.handler.onError(event);
				    }
				    // stop scheduler and let user decide
					setSchedulerActive(false);
				}					
			} else if (result == SERVER_DOWN) {
			    Event event = new Event(result);
				if (this.handler != null) {
					this.handler.onError(event);
				}				    								
			} else if (result == PHONE_NOT_FOUND) {
				// wipe out all data for this phone (registration is gone)
				model.wipeData();
				// Here the data is wiped and the session logged out before the app is notified.
				FileLogger.logMsg("Data raderat", FileLogger.AREA_WEB, FileLogger.INFO);		
				logOut();
			    Event event = new Event(result);
				if (this.handler != null) {
					this.handler.onError(event);
				}				    															
			} else if (result == PHONE_MEM_CORRUPT) {			   
			    Event event = new Event(result);
				if (this.handler != null) {
					this.handler.onError(event);
				}				    								
			} else {
				String msg = "Unknown error code: " + result;
			    Event event = new Event(UNKNOWN_ERROR, msg);
				if (this.handler != null) {
					this.handler.onError(event);
				}				    
			}
		}
		// Handle key file request
		if (request == se.calbevel.phone.core.web.Client.CMD_KEY_FILES) {
			if (result == 0) {
				// The key file vector is reset only on success and is kept after a failure.
				webClient.resetKeyFileVector();
				FileLogger.logMsg("Requested key file", FileLogger.AREA_WEB, FileLogger.INFO);
			} else {
				FileLogger.logMsg("Error when requesting key file: " + webClient.getLastException(), FileLogger.AREA_WEB, FileLogger.ERROR);
			}
		}
		// Handle background update request
		if (request == se.calbevel.phone.core.web.Client.CMD_CHECK_UPDATE) {
			if (result == 0) {
				Event event = new Event(PHONE_UPDATE_COMPLETE);
				if (this.handler != null) {
					this.handler.onComplete(event);
				}
				FileLogger.logMsg("BGUpdate finished.", FileLogger.AREA_WEB, FileLogger.INFO);
			} else if (result == se.calbevel.phone.core.web.Client.RET_UPDATE_NOT_NEEDED) {
				// The check time is recorded only when no update is needed.
				model.setLastUpdateCheckTime(System.currentTimeMillis());
				Event event = new Event(PHONE_UPDATE_COMPLETE);
				if (this.handler != null) {
					this.handler.onComplete(event);
				}				
			} else if (result == se.calbevel.phone.core.web.Client.RET_UPDATE_NEEDED) {
				// The full update completes through the CMD_DO_UPDATE branch, which validates
				// again and restarts the scheduler.
				webClient.requestUpdate();
			} else if (result == USER_COULD_NOT_LOGIN) {
			    Event event = new Event(result);
				if (this.handler != null) {
					this.handler.onError(event);
				}				    								
				FileLogger.logMsg("Could not login to check update!", FileLogger.AREA_WEB, FileLogger.ERROR);
			} else if (result == PHONE_NOT_FOUND || result == PHONE_BLOCKED) {
			    Event event = new Event(result);
				if (this.handler != null) {
					this.handler.onError(event);
				}				    								
				// Unlike CMD_DO_UPDATE, this branch notifies the app before wiping data and
				// logging out.
				model.wipeData();
				FileLogger.logMsg("Data raderat", FileLogger.AREA_WEB, FileLogger.INFO);
				logOut();
			} else {
				FileLogger.logMsg("BG update failed with result: " + result, FileLogger.AREA_WEB, FileLogger.ERROR);
				String msg = "Unknown error code: " + result;
			    Event event = new Event(UNKNOWN_ERROR, msg);
				if (this.handler != null) {
					this.handler.onError(event);
				}				    				
			}
		}
		// Handle event log request 
		if (request == se.calbevel.phone.core.web.Client.CMD_UPLOAD_EVENTS) {
			// A successful upload is silent. PHONE_NOT_FOUND and PHONE_BLOCKED wipe data and log
			// out without notifying the app.
			if (result != 0) {
				if (result == PHONE_NOT_FOUND || result == PHONE_BLOCKED) {
					model.wipeData();
					FileLogger.logMsg("Data raderat", FileLogger.AREA_WEB, FileLogger.INFO);
					logOut();
				} else {
					FileLogger.logMsg("Event upload failed with result: " + result, FileLogger.AREA_WEB, FileLogger.ERROR);
					String msg = "Unknown error code: " + result;
				    Event event = new Event(UNKNOWN_ERROR, msg);
					if (this.handler != null) {
						this.handler.onError(event);
					}				    				
				}
			}
		}
		// Handle report seeds request
	    if (request == se.calbevel.phone.core.web.Client.CMD_REPORT_SEEDS) {
	    	if (result == 0) {
				model.setTmpKeyWasUsed(false);
				FileLogger.logMsg("Reported seeds", FileLogger.AREA_WEB, FileLogger.INFO);
	    	} else {
				FileLogger.logMsg("Error when reporting seeds" + webClient.getLastException(),
						FileLogger.AREA_WEB, FileLogger.ERROR);	    		
	    	}
	    }
	    // Handle test coverage request
	    if (request == se.calbevel.phone.core.web.Client.CMD_TEST_COVERAGE) {
	    	if (result == 0) {
				// The last LogItem argument is 1 for a successful coverage test and 0 for a failed
				// one.
				EventLog.saveLogItem(new LogItem(model.getUserName(), model.getLocalBTAddress(), model.getCurrentLockAddr(),
							 					 EventLog.EVENT_TEST_COVERAGE, 1));	    		
	    		FileLogger.logMsg("Tested the coverage", FileLogger.AREA_WEB, FileLogger.INFO);
	    	} else {
				EventLog.saveLogItem(new LogItem(model.getUserName(), model.getLocalBTAddress(), model.getCurrentLockAddr(),
						 					 EventLog.EVENT_TEST_COVERAGE, 0));	    		
				FileLogger.logMsg("Error when testing the coverage" + webClient.getLastException(),
						FileLogger.AREA_WEB, FileLogger.ERROR);
	    	}
	    }
	}
	
	/**
     * Interface method to get events from web client.
     * @see se.calbevel.phone.core.web.ClientListener#webStartUpdate()
     */
	public final void webStartUpdate() {
		// release model data before the update
		model.releaseMem();
		// The active caretaker list is cleared in place, so it stays empty until
		// buildCareTakersListV6 runs again.
		model.getActiveCareTakers().removeAllElements(); // clear list
	}
	
	/**
     * Interface method to get web update alert messages, that is messages
     * that should be displayed to the user. Alerts are ignored.
     * 
     * @see se.calbevel.phone.core.web.ClientListener#webUpdateAlert(java.lang.String)
     */
	public final void webUpdateAlert(String message) {
	}
	
	/**
	 * Interface method to get tick events from scheduler.
	 * @see se.calbevel.phone.SchedulerListener#onScheduledEvent(int)
	 */
	public final void onScheduledEvent(int event) {
		// Unknown event codes are ignored.
		switch (event) {
			case SchedulerListener.UPDATE_CHECK:
				// The check takes the plain stored password, not the digest given to
				// setCredentials.
				webClient.requestCheckUpdate(userName, password);
			break;
			
			case SchedulerListener.UPLOAD_EVENTS:
				webClient.requestCommand(se.calbevel.phone.core.web.Client.CMD_UPLOAD_EVENTS);
			break;
			
			case SchedulerListener.UPLOAD_DATA:
				webClient.requestCommand(se.calbevel.phone.core.web.Client.CMD_UPLOAD_DATA);
			break;
		}
	}

	/**
	 * Interface method handle start inquiry event from bluetooth client.
	 * @see se.calbevel.phone.core.bt.InquirerListener#handleStartInquiry()
	 */
	public final void handleStartInquiry() {
		FileLogger.logMsg("handleStartInquiry()", FileLogger.AREA_BT, FileLogger.DETAILED);
	}

	/**
	 * Interface method called for a found device. If the device matches a
	 * known lock, or its name looks like a key device, a found event is sent
	 * to the application.
	 * 
	 * @param address address of the remote device
	 * @param deviceName retrieved device name from remote device
	 * @see se.calbevel.phone.core.bt.InquirerListener#handleFoundDevice(byte[], java.lang.String)
	 */
	public final void handleFoundDevice(byte[] address, String deviceName) {
		// A known caretaker lock takes precedence, and the name check is skipped for it.
		CareTakerLockItem item = model.lookupCaretaker(address);
		if (item != null) {
			// send this found event as the app maps it so it can display it
			Event event;
			if (model.isExternalSystem()) {
				event = new Event(LOCK_FOUND, item.getExternalID());
			} else {
				event = new Event(LOCK_FOUND, Util.addressToHex(item.getLockBTAddress()));
			}
			if (this.handler != null) {
				this.handler.onComplete(event);
			}
			return;
		}
		// hard coded check whether the device name looks like an old key device
		boolean knownDevice = false;
		// A name qualifies only if it has exactly 10 characters, starts with "KE" and has a digit
		// third, e.g. "KE12345678". A null name throws.
		if (deviceName.length() == 10) {
			if (deviceName.startsWith("KE")) {
				if (Character.isDigit(deviceName.charAt(2))) {
					knownDevice = true;
				}
			}
		}
		if (knownDevice) {
			// The item is built only to form the event and is not added to the model.
			CareTakerLockItem newItem = new CareTakerLockItem(deviceName, address);
			Event event;
			if (model.isExternalSystem()) {
				event = new Event(LOCK_FOUND, newItem.getExternalID());
			} else {
				event = new Event(LOCK_FOUND, newItem.getCareTakerName());
			}
			if (this.handler != null) {
				this.handler.onComplete(event);
			}			
		}
	}

	/**
	 * Interface method to handle when inquiry procces is done.
	 * @see se.calbevel.phone.core.bt.InquirerListener#handleInquiryDone(int)
	 */
	public final void handleInquiryDone(int result) {
		if (result == 0) {
			Event event = new Event(SEARCH_COMPLETE);
			if (this.handler != null) {
				this.handler.onComplete(event);
			}		
		} else {
			Event event = new Event(UNKNOWN_ERROR, "Search for locks ended with result: " + result);
			if (this.handler != null) {
				this.handler.onError(event);
			}
		}
	}

	/**
	 * Interface method to handle errorCode during inquiry.
	 * @see se.calbevel.phone.core.bt.InquirerListener#handleInquiryError(java.lang.String)
	 */
	public final void handleInquiryError(String errMsg) {
		// The app gets no event here. The end of a search is reported through handleInquiryDone.
		FileLogger.logMsg("Error when doing inquiry" + errMsg, FileLogger.AREA_BT, FileLogger.ERROR);
	}
	
	public final void handleBluetoothInitialised(boolean success) {
	}

}
