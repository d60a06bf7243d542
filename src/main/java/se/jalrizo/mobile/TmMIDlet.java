/*
 * Entry point of a Kuix MIDlet. On start it migrates persisted Floggy data, ends at once in the
 * auto-start-and-close mode, and loads the forced or default locale's strings before Kuix starts.
 * During desktop setup it detects the platform and NFC, passes stored server addresses to
 * Dm80Handler, and opens the test flow, the settings page or the login page. Storages, handlers
 * and pages are created lazily, held as fields and reached by other code through get(). Navigation
 * swaps Kuix frames in setCurrentPage. On destroy it may schedule a restart through PushRegistry
 * and drops the DM80 connection.
 */
package se.jalrizo.mobile;

import java.util.Date;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDletStateChangeException;

import net.sourceforge.floggy.persistence.FloggyException;
import net.sourceforge.floggy.persistence.PersistableManager;
import net.sourceforge.floggy.persistence.migration.Enumeration;
import net.sourceforge.floggy.persistence.migration.MigrationManager;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.core.KuixMIDlet;
import org.kalmeo.kuix.widget.Desktop;
import org.kalmeo.kuix.widget.TextWidget;
import org.kalmeo.util.worker.Worker;

import se.jalrizo.mobile.data.StoredSettings;
import se.jalrizo.mobile.lock.CalbevelHandler;
import se.jalrizo.mobile.storage.AlarmInfoStorage;
import se.jalrizo.mobile.storage.AppStartModeStorage;
import se.jalrizo.mobile.storage.AppStartModeStorage.AppStartMode;
import se.jalrizo.mobile.storage.SettingsStorage;
import se.jalrizo.mobile.storage.UserStorage;
import se.jalrizo.mobile.storage.VisitStorage;
import se.jalrizo.mobile.tag.NfcHandler;
import se.jalrizo.mobile.test.Test;
import se.jalrizo.mobile.ui.AbstractBasePage;
import se.jalrizo.mobile.ui.CallPage;
import se.jalrizo.mobile.ui.EventLogPage;
import se.jalrizo.mobile.ui.LoginPage;
import se.jalrizo.mobile.ui.SettingsPage;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.TmAlerts;
import se.jalrizo.mobile.ui.TmWorkerTask;
import se.jalrizo.mobile.ui.alarm.AlarmPage;
import se.jalrizo.mobile.ui.alarm.AlarmSigningPage;
import se.jalrizo.mobile.ui.alarm.FinishedAlarmsPage;
import se.jalrizo.mobile.ui.alarm.MonitoredAlarmsPage;
import se.jalrizo.mobile.ui.visit.FinishedVisitsPage;
import se.jalrizo.mobile.ui.visit.PersonInfoListPage;
import se.jalrizo.mobile.ui.visit.PlannedVisitsPage;
import se.jalrizo.mobile.ui.visit.TeamPage;
import se.jalrizo.mobile.ui.visit.VisitExceptionPage;
import se.jalrizo.mobile.ui.visit.VisitPage;
import se.jalrizo.mobile.util.SoundUtil;
import se.jalrizo.mobile.util.SoundUtil.SoundClip;

public class TmMIDlet extends KuixMIDlet {

	// Make the midlet current page accessible
	AbstractBasePage currentPage;

	// External static reference for midlet access
	public static TmMIDlet get() {
		// The cast assumes the running Kuix MIDlet is this class; any other default MIDlet would
		// raise a ClassCastException here.
		return (TmMIDlet) KuixMIDlet.getDefault();
	}

	// Set current page to display
	public AbstractBasePage setCurrentPage(AbstractBasePage currentPage) {
		// The old page is removed before the new one is pushed, so only one page frame stays on
		// the Kuix stack; the old page is returned so callers can go back to it. Passing the page
		// already shown removes it and pushes it again.
		AbstractBasePage pageBeforeSetting = this.currentPage;
		this.currentPage = currentPage;
		if (pageBeforeSetting != null) { // Dismiss previous page
			Kuix.getFrameHandler().removeFrame(pageBeforeSetting);
		}
		// Show current page
		Kuix.getFrameHandler().pushFrame(this.currentPage);
		return pageBeforeSetting;
	}

	// Get current page
	public AbstractBasePage getCurrentPage() {
		return currentPage;
	}

	public void showApplication() {
		if(getDisplay() != null){
			EventLog.add("Showing the application.");
			getDisplay().setCurrent(Kuix.getCanvas());
		}
	}

	public void hideApplication(){
		if(getDisplay() != null){
			EventLog.add("Hiding the application.");
			// Under MIDP, setting a null displayable asks the platform to move the application to
			// the background rather than closing it.
			getDisplay().setCurrent(null);
		}
	}

	/**
	 * Initializes the GUI for starting the application
	 */
	public void initDesktopContent(Desktop desktop) {
		// Runs first so isMinimizeSupported is set before any page is shown.
		checkSupport();
		
		if(isNfcPresent()){
			EventLog.add("NFC enabled.");
			NfcHandler.get().startMyMaxThread();
		} else {
			EventLog.add("No NFC detected.");
		}

		// The empty default means that unreadable or absent settings lead to the settings page at
		// the phone number check below.
		String phoneNumber = "";
		// Load stored settings.
		try {
			final StoredSettings s = getSettingsStorage().getStoredSettings();
			if (s != null) {
				phoneNumber = s.getPhoneNumber();
				// Server addresses go to the handler before any page can start a connection.
				Dm80Handler.get().setPrimaryAddress(s.getServerAddress());
				Dm80Handler.get().setSecondaryAddress(s.getServer2Address());
			}
		} catch (Exception e) {
			EventLog.addError("Failed reading settings.", e);
		}

		// Check for test mode. See if the test app can be used
		String testMode = getAppProperty("TestMode");
		// Test mode needs the TestMode application property to name a test that Test can find;
		// otherwise the normal start path runs.
		if (testMode != null && Test.getInstance(testMode) != null) {
			EventLog.add("Entering test mode: " + testMode);

			String dm80address1 = getAppProperty("DM80-1");
			String dm80address2 = getAppProperty("DM80-2");
			phoneNumber = getAppProperty("PhoneNumber");
			String logReceivedData = getAppProperty("LogReceivedData");
			if ("true".equals(logReceivedData)) {
				EventLog.enableExtraDebugging(true);
			}

			// Values from the application properties replace the stored phone number, and that
			// change is saved, so it stays after test mode.
			StoredSettings currentSettings = getSettingsStorage().getStoredSettings();
			currentSettings.setPhoneNumber(phoneNumber);

			getSettingsStorage().setSettings(currentSettings);
			Dm80Handler.get().setPrimaryAddress(dm80address1);
			Dm80Handler.get().setSecondaryAddress(dm80address2);

			final Test test = Test.getInstance(testMode);
			if (test == null) {
				EventLog.add("Didn't find test: " + testMode + ". Aborting.");
				return;
			}
			// The observer fires when the first page is shown. The worker task clears it before
			// starting the test, so the test starts only once and runs on the worker rather than
			// inside the page callback.
			AbstractBasePage.setPageObserver(new AbstractBasePage.PageObserver() {
				public void pageShown(AbstractBasePage page) {
					Worker.instance.pushTask(new TmWorkerTask() {
						public boolean runProtected() {
							AbstractBasePage.setPageObserver(null);
							Test test = Test.getInstance();
							if (test != null) {
								EventLog.add("Starting test.");
								test.start();
							}
							return true;
						}
					});
				}
			});
			getLoginPage().show();
			// Returning here skips both the phone number check and the auto-start alarm sound.
			return;
		}

		if (phoneNumber.length() == 0) {
			//If phonenumber is not set then make the user enter one
			getSettingsPage().show();
		} else {
			getLoginPage().show();
			// Play the alarm sound when started in start mode 1.
			if (AppStartModeStorage.getAppStartMode().mode == AppStartMode.AUTOSTART_AND_ALARM) {
				SoundUtil.playAlarmSound(SoundClip.AutoRestartAlarmSound);
			}
		}
	}

	public static void printFreeMem(String txt) {
		System.out.println(txt);
		long m = Runtime.getRuntime().totalMemory();
		System.out.println(m);
		m = Runtime.getRuntime().freeMemory();
		System.out.println(m);
	}
	
	/**
	 * Loads the style files
	 */
	public void initDesktopStyles() {
		// For example, a 176 pixel wide canvas gets the small font and a 240 pixel one gets the
		// medium font; 230 itself gets medium.
		TextWidget.setDefaultFontSize(
				Kuix.getCanvas().getWidth() < 230 ? Font.SIZE_SMALL
						: Font.SIZE_MEDIUM);
		Kuix.loadCss("styles.css");
		Kuix.loadCss("menu.css");
	}
	
	protected void onDestroy() {
		// In start mode 1, reschedule the application so it can start again.
		if (AppStartModeStorage.getAppStartMode().mode == AppStartMode.AUTOSTART_AND_ALARM) {
			get().scheduleMIDlet(3000);
		}
		// A disconnect is attempted only when a connection exists.
		if(Dm80Handler.get().isConnected()){
			Dm80Handler.get().disconnect();
		}
		EventLog.add("Finished destroying.");
	}

	protected void onStart() {
		printFreeMem("OnStart");
	}
	
	protected void startApp() throws MIDletStateChangeException {
		// Migration runs before any persisted data is read, including the start mode on the next
		// line.
		updateStorage();
		// AUTOSTART_AND_CLOSE acts once: the mode is reset to NORMAL before exiting, so the next
		// launch starts normally. The return skips super.startApp, so no UI is built.
		if (AppStartModeStorage.getAppStartMode().mode == AppStartMode.AUTOSTART_AND_CLOSE) {
			AppStartModeStorage
				.setAppStartMode(AppStartMode.NORMAL);
			destroyApp(true);
			notifyDestroyed();
			return;
		}

		// Log the locale reported by the device
		try {
			// The device locale is only logged; a failure to read it is ignored.
			String providerLocale = System.getProperty("microedition.locale");
			EventLog.add("Detected locale: " + providerLocale);
		} catch (Exception ignored) {
		}
		
		String forcedLocale = null;
		try {
			forcedLocale = getAppProperty("Language");
			EventLog.add("Requested locale: " + forcedLocale);
		} catch (Exception ignored) {
		}
		// Only a Language property forces the Kuix locale; with none set, Kuix keeps its default,
		// and Texts.loadStrings is still called, with null.
		if (forcedLocale != null) {
			Kuix.initI18nSupport(forcedLocale);
		}
		Texts.loadStrings(forcedLocale);

		// Called last so that Kuix startup, including the loading text from
		// getInitializationMessage, comes after Texts has been loaded.
		super.startApp();
	}

	/**
	 * Retrieve text to display when the application is being loaded.
	 */
	public String getInitializationMessage() {
		return Texts.ALERT_INITIALIZING;
	}

	/**
	 * Retrieve image to display when the application is being loaded.
	 */
	public String getInitializationImageFile() {
		return "/img/logo45x36.png";
	}

	/**
	 * Display alert with version.
	 */
	public void ShowAboutAlert() {
		StringBuffer message = new StringBuffer();
		message.append(Texts.LABEL_VERSION);
		message.append(" ");
		message.append(getVersion());
		// Calbevel details and the Bluetooth address are added only when the handler reports
		// registration; the line breaks use the alert's markup.
		if(CalbevelHandler.get().isRegistered()){
			message.append("<br/>Powered by Calbevel.");
			message.append("<br/>BTID: ");
			message.append(CalbevelHandler.get().getBluetoothAddress());
		}
		TmAlerts.alert(message.toString());
	}
	
	public String getVersion() {
		String version = getAppProperty("MIDlet-Version");
		// Falls back to "Unknown" when the MIDlet-Version attribute is absent.
		return version == null ? "Unknown" : version;
	}

	private SessionHandler sessionHandler;

	/**
	 * Like the getters below, it creates the object on first call and reuses it for the rest of
	 * the run; the shown code never resets any of these fields.
	 */
	public final SessionHandler getSessionHandler() {
		if (sessionHandler == null) {
			printFreeMem("getSessionHandler");
			sessionHandler = new SessionHandler();
		}
		return sessionHandler;
	}

	private SettingsStorage settingsStorage;

	public final SettingsStorage getSettingsStorage() {
		if (settingsStorage == null) {
			settingsStorage = new SettingsStorage();
		}
		return settingsStorage;
	}

	private AlarmInfoStorage alarmInfoStorage;

	public final AlarmInfoStorage getAlarmInfoStorage() {
		if (alarmInfoStorage == null) {
			alarmInfoStorage = new AlarmInfoStorage();
		}
		return alarmInfoStorage;
	}

	private VisitStorage visitStorage;

	public final VisitStorage getVisitStorage() {
		if (visitStorage == null) {
			visitStorage = new VisitStorage();
		}
		return visitStorage;
	}

	private UserStorage userStorage;

	public final UserStorage getUserStorage() {
		if (userStorage == null) {
			userStorage = new UserStorage();
		}
		return userStorage;
	}

	private Dm80Handler dm80Handler;

	public final Dm80Handler getDm80Handler() {
		if (dm80Handler == null) {
			dm80Handler = new Dm80Handler();
		}
		return dm80Handler;
	}

	private CalbevelHandler calbevelHandler;

	public CalbevelHandler getCalbevelHandler() {
		if(calbevelHandler == null){
			calbevelHandler = new CalbevelHandler();
		}
		return calbevelHandler;
	}

	private EventLogPage eventLogPage;

	public final EventLogPage getEventLogPage() {
		if (eventLogPage == null) {
			eventLogPage = new EventLogPage();
		}
		return eventLogPage;
	}

	private LoginPage loginPage;

	public final LoginPage getLoginPage() {
		if (loginPage == null) {
			loginPage = new LoginPage();
		}
		return loginPage;
	}

	private SettingsPage settingsPage;

	public final SettingsPage getSettingsPage() {
		if (settingsPage == null) {
			settingsPage = new SettingsPage();
		}
		return settingsPage;
	}

	private MonitoredAlarmsPage monitoredAlarmsPage;

	public final MonitoredAlarmsPage getMonitoredAlarmsPage() {
		if (monitoredAlarmsPage == null) {
			monitoredAlarmsPage = new MonitoredAlarmsPage();
		}
		return monitoredAlarmsPage;
	}

	private FinishedAlarmsPage finishedAlarmPage;

	public final FinishedAlarmsPage getFinishedAlarmsPage() {
		if (finishedAlarmPage == null) {
			finishedAlarmPage = new FinishedAlarmsPage();
		}
		return finishedAlarmPage;
	}

	private AlarmPage alarmPage;

	public final AlarmPage getAlarmPage() {
		if (alarmPage == null) {
			alarmPage = new AlarmPage();
		}
		return alarmPage;
	}

	private AlarmSigningPage alarmSigningPage;

	public final AlarmSigningPage getAlarmSigningPage() {
		if (alarmSigningPage == null) {
			alarmSigningPage = new AlarmSigningPage();
		}
		return alarmSigningPage;
	}

	private TeamPage teamPage;

	public final TeamPage getTeamPage() {
		if (teamPage == null) {
			teamPage = new TeamPage();
		}
		return teamPage;
	}

	private FinishedVisitsPage finishedVisitsPage;

	public final FinishedVisitsPage getFinishedVisitsPage() {
		if (finishedVisitsPage == null) {
			finishedVisitsPage = new FinishedVisitsPage();
		}
		return finishedVisitsPage;
	}

	private VisitPage visitPage;

	public final VisitPage getVisitPage() {
		if (visitPage == null) {
			visitPage = new VisitPage();
		}
		return visitPage;
	}

	private PlannedVisitsPage plannedVisitsPage;

	public final PlannedVisitsPage getPlannedVisitsPage() {
		if (plannedVisitsPage == null) {
			plannedVisitsPage = new PlannedVisitsPage();
		}
		return plannedVisitsPage;
	}

	private PersonInfoListPage personInfoListPage;

	public final PersonInfoListPage getPersonInfoListPage() {
		if (personInfoListPage == null) {
			personInfoListPage = new PersonInfoListPage();
		}
		return personInfoListPage;
	}

	private VisitExceptionPage visitExceptionPage;

	public final VisitExceptionPage getVisitExceptionPage() {
		if (visitExceptionPage == null) {
			visitExceptionPage = new VisitExceptionPage();
		}
		return visitExceptionPage;
	}

	private CallPage callPage;

	public final CallPage getCallPage() {
		if (callPage == null) {
			callPage = new CallPage();
		}
		return callPage;
	}
	
	// Whether minimizing is supported on the detected platform
	protected boolean isMinimizeSupported = true;
	private String imei;

	/**
	 * Symbian is detected by trying to load a Symbian-only class. The flag then holds for Nokia
	 * only on Symbian, for Sony Ericsson only off Symbian, and for any other platform always. For
	 * example, isNokia true with no Symbian class found leaves the flag false.
	 */
	protected void checkSupport() {
		String manufacturer = Kuix.getCanvas().getPlatformName();
		EventLog.add("Detected platform: " + manufacturer);
		boolean isSymbian = true;
		try {
			Class.forName("com.symbian.gcf.NativeInputStream");
			EventLog.add("Detected Symbian.");
		} catch (Exception e) {
			// Catching Exception covers the ClassNotFoundException that Class.forName raises when
			// the class is absent.
			isSymbian = false;
		}
		boolean isNokia = manufacturer == "nokia";
		boolean isSonyEricsson = manufacturer == "sonyericsson";
		boolean isOther = !isNokia && !isSonyEricsson;
		
		isMinimizeSupported = (isNokia && isSymbian)
				|| (isSonyEricsson && !isSymbian) || isOther;
	}
	
	public String getIMEI(){
		// Gives "Unknown" as long as no IMEI has been stored in the field.
		if(imei == null){
			return "Unknown";
		} else {
			return imei;
		}
	}
	
	public boolean isMinimizeSupported(){
		return isMinimizeSupported;
	}
	
	
	/**
	 * Does nothing unless Floggy reports classes that are not migrated. Otherwise settings are
	 * read, every record is deleted, each reported class is migrated, and the settings are written
	 * back.
	 */
	protected void updateStorage(){
		MigrationManager migrationManager = MigrationManager.getInstance();      
        String[] notMigrated = migrationManager.getNotMigratedClasses();
        Hashtable prop = new Hashtable();
		// These properties are used only by the full migration fallback.
		prop.put("MIGRATE_FROM_PREVIOUS_1_3_0_VERSION", new Boolean(true));
		prop.put("LAZY_LOAD", new Boolean(true));
		StoredSettings settings = null;
		try {
			// Settings must be read before deleteAll so they can be restored; if reading fails,
			// settings are lost along with the rest.
			settings = getSettingsStorage().getStoredSettings();
		} catch (Exception e) {
			EventLog.addError("Failed reading settings.", e);
		}
        if(notMigrated.length > 0){
        	try {
        		EventLog.add("Resetting the storage. Keeping settings. "
        				+ (settings != null ? settings.getServerAddress() : null));
        		// A failed deleteAll is only logged, and migration still goes ahead.
        		PersistableManager.getInstance().deleteAll();
        	} catch (FloggyException e) {
        		EventLog.addError("Failed deleting all.", e);
        	}
        	for (int i = 0; i < notMigrated.length; i++){
        		Class persistent = null;
        		try {        
        			persistent = Class.forName(notMigrated[i]);
        			EventLog.add("Updating " + notMigrated[i]);
        			try {
        				// Quick migration is tried first; on a FloggyException a full migration
        				// walks the old records and deletes them.
        				migrationManager.quickMigration(persistent);
        			} catch (FloggyException e) {
        				EventLog.add("Failed quick migration, trying normal. ");
        				Enumeration enumeration = migrationManager.start(persistent, prop);                        
        				while(enumeration.hasMoreElements()){
        					enumeration.delete();
        					enumeration.nextElement();
        				}
        				migrationManager.finish(persistent);
        			}
        		} catch (FloggyException e) {
        			EventLog.addError("Failed to update " + notMigrated[i], e);
        		} catch (ClassNotFoundException e) {
        			EventLog.addError("Didn't find " + notMigrated[i], e);
        		} catch (Exception e){
        			EventLog.addError("Failed updating" + notMigrated[i], e);
        		}
        	}

    		//restore settings
    		if(settings != null){
    			EventLog.add("Saving settings." + settings.getServerAddress());
                // A copy of the settings read earlier is saved, not the object that was loaded
                // before deleteAll.
                StoredSettings restored = StoredSettings.getCopy(settings);
    			getSettingsStorage().setSettings(restored);
    		}
        }        
	}
	
	/**
	 * Repeats the wipe-and-restore step of updateStorage with no migration. Every Floggy record is
	 * removed, and then the settings read first are saved again. If reading them failed, the
	 * settings are lost too.
	 */
	public void deleteAllStoredNonSettingsData() {
		StoredSettings settings = null;
		try {
			settings = getSettingsStorage().getStoredSettings();
		} catch (Exception e) {
			EventLog.addError("Failed reading settings.", e);
		}
		try {
			EventLog.add("Resetting the storage. Keeping settings.");
			PersistableManager.getInstance().deleteAll();
		} catch (FloggyException e) {
			EventLog.addError("Failed deleting all.", e);
		}

		//restore settings
		if(settings != null){
			EventLog.add("Saving settings." + settings.getServerAddress());
            StoredSettings restored = StoredSettings.getCopy(settings);
			getSettingsStorage().setSettings(restored);
		}		
	}

	public void scheduleMIDlet(long deltatime){
		try {
			// The alarm takes an absolute time in milliseconds, so a deltatime of 3000 sets it
			// three seconds from now. The class name must belong to a MIDlet in the suite, or
			// ClassNotFoundException is raised.
			PushRegistry.registerAlarm(this.getClass().getName(), new Date().getTime() + deltatime);
			// Failures are only logged, so callers cannot tell whether the restart was scheduled.
			EventLog.add("Scheduled application restart.");
		} catch (ConnectionNotFoundException e) {
			EventLog.addError("Failed scheduling midlet.", e);
		} catch (ClassNotFoundException e) {
			EventLog.addError("Failed scheduling midlet.", e);
		} catch (SecurityException e){
			EventLog.addError("Failed scheduling midlet.", e);
		}
	}

	public boolean isNfcPresent(){
		try{ 
			// NFC counts as present when the contactless DiscoveryManager class can be loaded.
			// Throwable is caught because a missing API can also raise linkage errors, not only
			// ClassNotFoundException.
			Class.forName("javax.microedition.contactless.DiscoveryManager");
			return true;
		} catch (Throwable e) {
			return false;
		}
	}
	
}
