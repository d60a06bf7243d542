/*
 * Runs the user's login session. loginUser(User) resets the session and sends a LoginRequest. An
 * accepted response goes through handleLoginResponse, which copies the server values into
 * sessionSettings and stores them. On the first acceptance it calls afterFirstLogin, which sets
 * the connection mode and opens the alarm, team or planned-visits page. A failed request instead
 * falls back to the settings stored for that user. The isLoggedIn and isLoggingOut flags are
 * shared with the asynchronous request callbacks, and logoutUser raises isLoggingOut first so that
 * late login callbacks do nothing.
 */
package se.jalrizo.mobile;

import java.util.Vector;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.util.worker.Worker;

import se.jalrizo.mobile.data.StoredSettings;
import se.jalrizo.mobile.data.User;
import se.jalrizo.mobile.dm800.Dm800Client;
import se.jalrizo.mobile.dm800.ListRequest;
import se.jalrizo.mobile.dm800.LoginRequest;
import se.jalrizo.mobile.dm800.LogoutPost;
import se.jalrizo.mobile.dm800.data.LoginResponse;
import se.jalrizo.mobile.lock.CalbevelHandler;
import se.jalrizo.mobile.storage.AppStartModeStorage;
import se.jalrizo.mobile.storage.AppStartModeStorage.AppStartMode;
import se.jalrizo.mobile.storage.SessionStorage;
import se.jalrizo.mobile.storage.SettingsStorage;
import se.jalrizo.mobile.storage.UserStorage;
import se.jalrizo.mobile.ui.LoginPage;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.TitleBar;
import se.jalrizo.mobile.ui.TmAlerts;
import se.jalrizo.mobile.ui.TmWorkerTask;
import se.jalrizo.mobile.ui.alarm.MonitoredAlarmsPage;
import se.jalrizo.mobile.ui.visit.PlannedVisitsPage;
import se.jalrizo.mobile.ui.visit.TeamPage;
import se.jalrizo.mobile.util.SoundUtil;

/**
 * Handles user, teamlist and settings of the current session.
 */
public class SessionHandler {

	public static SessionHandler get() {
		return TmMIDlet.get().getSessionHandler();
	}
	
	/**
	 * Becomes true on the first accepted login and false again only in the logout callbacks. It
	 * stays false when the session runs on stored settings after a failed login.
	 */
	boolean isLoggedIn = false;
	/**
	 * Set by logoutUser and cleared only by loginUser(User), so a re-login during logout stays
	 * blocked until a new explicit login.
	 */
	private boolean isLoggingOut = false;
	/**
	 * Cleared before each request. Later read by getLastRequiredAppUrl and by the rejected-login
	 * alert task.
	 */
	private LoginResponse lastLoginResponse;
	/**
	 * Holds whatever getUserList last loaded. The offline fallback in loginUser searches this list
	 * for the current user.
	 */
	private Vector userList;
	/**
	 * Replaced with a fresh default instance on each explicit login, or with the stored instance
	 * in the offline fallback.
	 */
	private SessionSettings sessionSettings = new SessionSettings();
	
	// handlers
	private VisitHandler visitHandler;
	private AlarmHandler alarmHandler;
	private TaskHandler taskMessageHandler;

	public SessionSettings getSettings() {
		return sessionSettings;
	}
	
	/**
	 * Reloads from storage on every call rather than returning the cached list.
	 */
	public Vector getUserList() {
		userList = UserStorage.get().loadUserList();
		return userList;
	}

	/**
	 * Returns a new empty Vector while no team list has arrived, so anything added to it is not
	 * kept.
	 */
	public Vector getTeamList() {
		return sessionSettings.teamList != null ? sessionSettings.teamList : new Vector();
	}

	/**
	 * Creates the empty User once and stores it in lastUser, so later calls return that same
	 * object.
	 */
	public User getUser() {
		if (sessionSettings.lastUser == null) {
			return sessionSettings.lastUser = new User();
		}
		return sessionSettings.lastUser;
	}

	public String getUserName() {
		return getUser().name;
	}

	public String getPersonnelId() {
		return getUser().personnelId;
	}
	
	public String getLastRequiredAppUrl() {
		if (lastLoginResponse != null) {
			return lastLoginResponse.requiredAppUrl;
		}
		return "";
	}
	
	/**
	 * Reports false as soon as logout starts, even before the LogoutPost completes.
	 */
	public boolean isLoggedIn() { return isLoggedIn && !isLoggingOut; }
	
	public boolean isLoggingOut() { return isLoggingOut; }

	/**
	 * Sends a login request for the current user. If no response arrives,
	 * previously stored session settings are used when available.
	 */
	private void loginUser() {
		EventLog.add("Logging in.");
		lastLoginResponse = null;
		try {
			StoredSettings settings = SettingsStorage.get().getStoredSettings();
			Dm80Handler.get().sendFirst(new LoginRequest(getUser().name, getUser().password, settings.getPhoneNumber()) {
				public void onResponse(Object data) {
					if (data instanceof LoginResponse) {
						// apply the keep-alive timeout right away
						getSender().setKeepAliveTimeout(((LoginResponse) data).keepAliveTimeout);
						handleLoginResponse((LoginResponse) data);
					}
					else {
						EventLog.add("Failed to login. Unknown response.");
					}
				}
				public void onFailureOrTimeout() {
					// A request that fails after logout has begun is ignored completely.
					if (isLoggingOut)
						return;

					TitleBar.enableWarningMode1(true);
					EventLog.add("Failed to login. No login response.");
					// The offline fallback applies only before the first successful login. During
					// a re-login a failure just disconnects.
					if (!isLoggedIn()) {
						// Uses User.equals to find the stored user whose saved settings can resume
						// the session.
						int index = userList.indexOf(getUser());
						SessionSettings previous = null;
						if (index != -1) {
							User user = (User) userList.elementAt(index);
							previous = SessionStorage.get().loadSessionSettings(user);
						}
						// With saved settings the session continues offline through
						// afterFirstLogin, while isLoggedIn stays false.
						if (previous != null) {
							sessionSettings = previous;
							EventLog.add("Using previous login.");
							afterFirstLogin();
						}
						else {
							Dm80Handler.get().disconnect();
							// Alerts are shown through a Worker task rather than directly from the
							// request callback.
							Worker.instance.pushTask(new TmWorkerTask() {
								public boolean runProtected() {
									TmAlerts.alert(Texts.ALERT_ERROR_FAILED_LOGGING_IN);
									return true;
								}
							});
						}
					}
					else {
						Dm80Handler.get().disconnect();
					}
				}
				
				public String toString() {
					return "PrimaryLoginRequest";
				}
			});
		}
		catch (Exception ex) {
			EventLog.addError("Failed logging in. ", ex);
		}
	}

	/**
	 * Logs in to secondary DM80.
	 */
	public void loginUserToSecondaryDm80() {
		EventLog.add("Logging in to secondary DM80...");
		// The secondary login also clears lastLoginResponse. Its response never reaches
		// handleLoginResponse, so session settings are unchanged.
		lastLoginResponse = null;
		try {
			final String secAddress = Dm80Handler.get().getSecondaryAddress();
			if (secAddress == null || secAddress.trim().length() == 0) {
				EventLog.add("Skipped login, no secondary DM80 specified.");
				return;
			}
			
			StoredSettings s = SettingsStorage.get().getStoredSettings();
			Dm80Handler.get().sendFirstOnSecondary(new LoginRequest(getUser().name, getUser().password, s.getPhoneNumber()) {
				public void onResponse(Object data) {
					if (data instanceof LoginResponse) {
						// The keep-alive timeout is applied only for an "Accepted" status; any
						// other reply is just logged.
						if ("Accepted".equals(((LoginResponse) data).status)) {
							// apply the keep-alive timeout right away
							getSender().setKeepAliveTimeout(((LoginResponse) data).keepAliveTimeout);
							EventLog.add("Logged in on secondary");
						}
						else {
							EventLog.add("Failed to log in on secondary: " + ((LoginResponse) data).status);
						}
					}
					else {
						EventLog.add("Failed to log in on secondary: " + data);
					}
				}
				
				// Failures on the secondary server are silently ignored.
				public void onFailureOrTimeout() {}
				
				public String toString() {
					return "SecondaryLoginRequest";
				}
			});
		}
		catch (Exception ex) {
			EventLog.addError("Failed logging in. ", ex);
		}
	}

	/**
	 * The visit and alarm handlers are dropped so they are rebuilt for the new user, but the task
	 * handler is kept. The fresh SessionSettings starts from defaults until the response arrives.
	 */
	public void loginUser(User user) {
		visitHandler = null;
		alarmHandler = null;
		sessionSettings = new SessionSettings();
		sessionSettings.lastUser = user;
		TmAlerts.alertWithCancel(Texts.ALERT_LOGGING_IN);
		// Must be cleared before sending, or every login callback would return early.
		isLoggingOut = false;
		loginUser();
	}
	
	/**
	 * A repeated login only refreshes settings, because isLoggedIn already being true skips the
	 * first-login branch in handleLoginResponse.
	 */
	public void loginUserAgain() {
		if (isLoggedIn) {
			loginUser();
		}
	}

	public void handleLoginResponse(LoginResponse response) {
		// Stored before the logout check so the required app URL stays available either way.
		lastLoginResponse = response;
		// skip receiving login response if just about to logout
		if (isLoggingOut)
			return;
		
		// On "Accepted", every server value is copied and persisted so a later offline fallback
		// can resume with it.
		if ("Accepted".equals(response.status)) {
			EventLog.add("Logged in.");
			getUser().personnelId = response.personnelId;
			KeyLockHandler.setKeyLockTimeoutInSeconds(response.keyLockTimeout);
			KeyLockHandler.scheduleKeyActivityTimerTask();
						
			sessionSettings.applicationMode = response.application;
			sessionSettings.timeToStoreFinishedVisits = response.timeToStoreFinishedVisits;
			sessionSettings.requestTimeout = response.requestTimeout;
			sessionSettings.requestMaxRetryCount = response.requestMaxRetryCount;
			sessionSettings.callFinishConfirmationEnabled = response.callFinishedConfirmationEnabled;
			sessionSettings.autoRestartEnabled = response.autoRestartEnabled;
			sessionSettings.incomingCallTimeout = response.incomingCallTimeout;
			sessionSettings.monitorReminderTimeout = response.monitorReminderTimeout;
			sessionSettings.keepAliveTimeout = response.keepAliveTimeout;
			sessionSettings.showKeyNoInVisitList = response.showKeyNoInVisitList;
			
			// store the received settings
			SessionStorage.get().storeSessionSettings(sessionSettings);
			
			// The handler reset and page routing run only on the first acceptance of the session.
			if (!isLoggedIn) {
				// reset the handlers
				alarmHandler = null;
				visitHandler = null;
				taskMessageHandler = null;
			
				// we are now totally logged in and ready to go
				isLoggedIn = true;
				
				// check if user has correct app version and provide link if not
				if (response.requiredAppVersion.compareTo(TmMIDlet.get().getVersion()) != 0) {
					EventLog.add("Required: " + response.requiredAppVersion);
					if (response.requiredAppUrl != null) {
						Worker.instance.pushTask(new TmWorkerTask() {
							public boolean runProtected() {
								TmAlerts.alertConfirmation(Texts.ALERT_NEW_VERSION_AVAILABLE, TmCmd.UpdateApp, TmCmd.SkipUpdateApp);
								return true;
							}
						});
						return;
					}
				}
				
				afterFirstLogin();
			}
			
		} else {
			// Any status other than "Accepted" returns to the login page. Only three statuses get
			// a specific alert; others show the page alone.
			Worker.instance.pushTask(new TmWorkerTask() {
				public boolean runProtected() {
					LoginPage.get().show();
					if ("BadCredentials".equals(lastLoginResponse.status)) {
						TmAlerts.alertResponse(Texts.ALERT_ERROR_BAD_CREDENTIALS);
					}
					else if ("BadPhoneNumber".equals(lastLoginResponse.status)) {
						TmAlerts.alertResponse(Texts.ALERT_ERROR_BAD_PHONE_NUMBER);
					}
					else if ("BadProtocolVersion".equals(lastLoginResponse.status)) {
						TmAlerts.alertResponse(Texts.ALERT_ERROR_BAD_PROTOCOL_VERSION);
					}
					return true;
				}
			});
			Dm80Handler.get().disconnect();
		}
	}

	/**
	 * This method is called when user has logged in for the first time on the 
	 * current session.
	 */
	public void afterFirstLogin() {
		// Also called from the offline fallback, so nothing here may assume a live connection.
		SoundUtil.stopAlarmSound();
		
		// With auto-restart the app is rescheduled 3000 ms (3 s) later in AUTOSTART_AND_ALARM
		// mode; otherwise the start mode is reset to NORMAL if it differs.
		if (getSettings().autoRestartEnabled) {
			AppStartModeStorage.setAppStartMode(AppStartMode.AUTOSTART_AND_ALARM);
			TmMIDlet.get().scheduleMIDlet(3000L);
		}
		else if (AppStartModeStorage.getAppStartMode().mode != AppStartMode.NORMAL) {
			AppStartModeStorage.setAppStartMode(AppStartMode.NORMAL);
		}
		
		// check if we have unsent task messages to send
		TaskHandler.get().checkTmQueue();
		
		// if we are in alarm mode
		final boolean isAlarmModeSelected = sessionSettings.isAlarmMode();
		// Alarm mode keeps the connection alive and also logs in to the secondary server; other
		// modes let the connection drop after inactivity.
		if (isAlarmModeSelected) {
			Dm80Handler.get().setConnectionMode(Dm800Client.CONNECTION_MODE_KEEP_ALIVE);
			loginUserToSecondaryDm80();
		}
		else {
			Dm80Handler.get().setConnectionMode(Dm800Client.CONNECTION_MODE_DISCONNECT_AFTER_SOME_INACTIVITY);
		}

		// if action mode also is selected we need to modify the alarm login procedure
		boolean useSimpleAlarmLoginProcedure =
			(isAlarmModeSelected && !sessionSettings.isActionMode());

		// setup right phone settings
		if (TmMIDlet.get().getCalbevelHandler().isRegistered()) {
			CalbevelHandler.get().login(getUser());
			
			// no simple alarm login procedure when using a Calbevel phone
			useSimpleAlarmLoginProcedure = false;
		}
		
		// check if we are in alarm mode
		if (isAlarmModeSelected) {
			// request the list of reasons
			if (Dm80Handler.get().isConnected())
				AlarmHandler.get().requestReasonList();
	
			// list all stored alarms
			AlarmHandler.get().loadStoredAlarms();
		}
		
		// There are three exits. The simple alarm case goes to the monitored-alarms page. A
		// connected session requests the team list and then shows TeamPage. Otherwise locally
		// stored visit data is loaded and PlannedVisitsPage opens.
		if (useSimpleAlarmLoginProcedure) {
			// if we are ONLY in alarm mode
			Worker.instance.pushTask(new TmWorkerTask() {
				public boolean runProtected() {
					MonitoredAlarmsPage.get().show();
					return true;
				}
			});
		}
		else if (Dm80Handler.get().isConnected()) {
			// load team list of other users for the current user if there is a connection
			Dm80Handler.get().send(new ListRequest("TeamList", "PersonnelID", getUser().personnelId) {
				public void onResponse(Object data) {
					// teamList is transient, so it lives only in memory for this session.
					sessionSettings.teamList = (Vector) data;
					Worker.instance.pushTask(new TmWorkerTask() {
						public boolean runProtected() {
							TeamPage.get().show();
							return true;
						}
					});
				}
				
				public String toString() {
					return "TeamListRequest";
				}
			});
		}
		else {
			// otherwise open the PlannedVisitsPage
			Worker.instance.pushTask(new TmWorkerTask() {
				// The blocking alert is revalidated first so it is drawn before the loading calls
				// hold this task.
				public boolean runProtected() {
					TmAlerts.alertBlocking(Texts.ALERT_LOADING_DATA);
					// updates the GUI so that the alert is shown
					Kuix.getCanvas().revalidateAsSoonAsPossible();
					VisitHandler.get().loadRequiredData();
					VisitHandler.get().loadStoredVisits();
					VisitHandler.get().schedulePersonInfoUpdate();
					PlannedVisitsPage.get().show();
					return true;
				}
			});
		}
	}

	/**
	 * If afterFirstLogin scheduled an auto-restart into alarm mode, the restart is switched to
	 * AUTOSTART_AND_CLOSE instead.
	 */
	public void logoutUser() {
		// before marking for logout, check if auto reboot is in few seconds
		// to stop it
		if (getSettings().autoRestartEnabled && AppStartModeStorage.getAppStartMode().mode == AppStartMode.AUTOSTART_AND_ALARM)
			AppStartModeStorage.setAppStartMode(AppStartMode.AUTOSTART_AND_CLOSE);
		
		// Raised before anything else so in-flight login callbacks are ignored from here on.
		isLoggingOut = true;
		// When logged in, isLoggedIn is cleared only in the LogoutPost callbacks, after the post
		// succeeds or fails.
		if (isLoggedIn) {
			VisitHandler.get().cancelTimerTasks();
			AlarmHandler.get().cancelTimerTasks();
			CalbevelHandler.get().logout();
			LoginPage.get().show();
			EventLog.add("Logging out...");
			Dm80Handler.get().sendFirst(new LogoutPost() {
				public void onSuccessfulSend() {
					EventLog.add("Logged out from: " + getSender().getAddress());
					isLoggedIn = false;
					Dm80Handler.get().disconnect();
					TitleBar.enableLoadingMode(false);
				}
				public void onFailureOrTimeout() {
					// The check keeps a failure reported after a success from logging and
					// disconnecting a second time.
					if (isLoggedIn) {
						EventLog.add("Failed to log out properly from: " + getSender().getAddress());
						isLoggedIn = false;
						Dm80Handler.get().disconnect();
						TitleBar.enableLoadingMode(false);
					}
				}
				
				public String toString() {
					return "LogoutPost";
				}
			});
		}
		else {
			// When not logged in there is nothing to post, so the app just disconnects.
			LoginPage.get().show();
			Dm80Handler.get().disconnect();
		}
		KeyLockHandler.cancelKeyLockTimerTask();		
	}
	
	/**
	 * Each handler getter builds its handler lazily; nulling the field forces a new instance on
	 * the next call.
	 */
	public final VisitHandler getVisitHandler() {
		if (visitHandler == null)
			visitHandler = new VisitHandler();
		
		return visitHandler;
	}
	
	public final AlarmHandler getAlarmHandler() {
		if (alarmHandler == null)
			alarmHandler = new AlarmHandler();
		
		return alarmHandler;
	}
	
	public final TaskHandler getTaskHandler() {
		if (taskMessageHandler == null)
			taskMessageHandler = new TaskHandler();
		
		return taskMessageHandler;
	}
}
