/*
 * Connects the app to the lock controller library. Register, login, lock, unlock and search
 * requests go to a Controller, and the results come back as callbacks through the EventHandler
 * interface. Each callback is pushed onto the Kuix worker queue, where it sets the login flag,
 * logs progress, collects found lock ids or shows a Swedish error alert. A search runs in a fixed
 * order: search() clears foundLocks, LOCK_FOUND events append ids, and SEARCH_COMPLETE turns those
 * ids into a popup of visit buttons for the matching persons. If the controller could not be
 * created, every method that uses it returns early or reports false.
 */
package se.jalrizo.mobile.lock;

import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.LocalDevice;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.widget.Text;
import org.kalmeo.kuix.widget.Widget;
import org.kalmeo.util.worker.Worker;

import se.calbevel.phone.API;
import se.calbevel.phone.Controller;
import se.calbevel.phone.Event;
import se.calbevel.phone.EventHandler;
import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.SessionHandler;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.VisitHandler;
import se.jalrizo.mobile.data.StoredSettings;
import se.jalrizo.mobile.data.User;
import se.jalrizo.mobile.dm800.data.PersonInfo;
import se.jalrizo.mobile.dm800.data.Visit;
import se.jalrizo.mobile.storage.SettingsStorage;
import se.jalrizo.mobile.ui.PopupWithButtons;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.TmAlerts;
import se.jalrizo.mobile.ui.TmWorkerTask;
import se.jalrizo.mobile.ui.UiUtil;
import org.kobjects.base64.Base64;
import se.jalrizo.mobile.util.CalendarUtil;
import se.jalrizo.mobile.util.StringUtil;

public class CalbevelHandler implements EventHandler {
    
    /** Local instance of Calbevel control. */
    private Controller ctrl;
    
    /** Tells if this app has logged in with Calbevel. */
    private boolean isLoggedIn = false;
    
    // Constructors
    public CalbevelHandler() {
        // Creating the Controller fails with NoClassDefFoundError on a handset without the
        // Bluetooth API. That error and any Exception are logged and swallowed, so the app still
        // starts. ctrl stays null unless the failure comes after the assignment.
        try {
            ctrl = new Controller();
            // The handler has to be set here so that the results of later register, login, lock,
            // unlock and search calls reach onComplete and onError.
            ctrl.setEventHandler(this);
            EventLog.add("BT-name: " + getBluetoothName());
        } catch (NoClassDefFoundError err) {
            EventLog.addError("Failed loading Calbevel, no bluetooth detected: ", err);
        }catch (Exception ex) {
            EventLog.addError("Failed loading Calbevel.", ex);
        }
    }
    
    /**
     * Returns the instance held by TmMIDlet instead of building a new one, so callers share its
     * login flag and found-lock list.
     */
    public static CalbevelHandler get() {
        return TmMIDlet.get().getCalbevelHandler();
    }

    
    /**
     * Tells if this application has registered itself with the Calbevel system.
     */
    public boolean isRegistered() {
        if (ctrl == null) {
            return false;
        }
        return ctrl.isRegistered();
    }
    
    /**
     * Tells if this application has logged in with the Calbevel system.
     */
    public boolean isLoggedIn() {
        if (ctrl == null) {
            return false;
        }
        // Both checks are needed. The local flag is set only by a USER_LOGGED_IN callback and
        // cleared by logout, while registration is reported by the controller itself. If the
        // controller no longer reports registration, this returns false even while the flag is
        // still true.
        return ctrl.isRegistered() && isLoggedIn; 
    }
    
    /**
     * Register this bluetooth device with the Calbevel system.
     */
    public void register(String licenseKey, String phoneNumber) {
        if (ctrl == null) {
            return;
        }
        try {
            EventLog.add("Calbevel: Registering...");
            StoredSettings s = SettingsStorage.get().getStoredSettings();
            // Sends the licence key with this device's Bluetooth friendly name and the phone
            // number held in stored settings. The outcome arrives later as PHONE_REGISTER_COMPLETE
            // or an error event, not as a return value.
            ctrl.register(licenseKey, getBluetoothName(), s.getPhoneNumber());
        } catch (Exception ex) {
            EventLog.addError("Failed to register.", ex);
        }
    }
    
    /**
     * Login to the Calbevel system.
     */
    public void login(User u) {
        if (ctrl == null) {
            return;
        }
        try {
            EventLog.add("Calbevel: Logging in...");
            // The password is turned into bytes with the platform default encoding and
            // Base64-encoded before sending. Success is known only when a USER_LOGGED_IN callback
            // sets isLoggedIn.
            ctrl.login(u.name, Base64.encode(u.password.getBytes()));
        } catch (Exception ex) {
            EventLog.addError("Failed to login.", ex);
        }
    }

    /**
     * Unlock the person connected to the specified key.
     */
    public void unlock(String personKey) {
        if (ctrl == null) {
            return;
        }
        try {
            // The controller works with person ids, so the key is first resolved through
            // VisitHandler. An unknown key is logged and nothing is sent to the controller.
            PersonInfo pi = VisitHandler.get().findPersonInfoByKey(personKey);
            if (pi == null) {
                EventLog.add("Failed to unlock, no person info for: " + personKey);
                return;
            }
            EventLog.add("Calbevel: Unlocking " + pi.id);
            // Asynchronous: UNLOCK_COMPLETE, or an error code such as LOCK_ACCESS_DENIED, arrives
            // later through the callbacks.
            ctrl.unlock(pi.id);
        } catch (Exception ex) {
            EventLog.addError("Failed to unlock", ex);
        }
    }

    /**
     * Lock the person connected to the specified key.
     */
    public void lock(String personKey) {
        if (ctrl == null) {
            return;
        }
        try {
            PersonInfo pi = VisitHandler.get().findPersonInfoByKey(personKey);
            if (pi == null) {
                EventLog.add("Failed to lock, no person info for: " + personKey);
                return;
            }
            EventLog.add("Calbevel: Locking " + pi.id);
            // As with unlock, the result comes later as LOCK_COMPLETE or an error event.
            ctrl.lock(pi.id);
        } catch (Exception ex) {
            EventLog.addError("Failed to lock", ex);
        }
    }
    
    /** Locks found by the latest search. **/
    private Vector foundLocks = new Vector();
    
    /**
     * Search for local locks.
     */
    public void search() {
        if (ctrl == null) {
            return;
        }
        try {
            EventLog.add("Calbevel: Searching");
            // The clearing must happen before the search starts, so that the LOCK_FOUND ids of
            // this search do not mix with ids left from an earlier one.
            foundLocks.removeAllElements();
            ctrl.searchForLocks();            
        } catch (Exception ex) {
            EventLog.addError("Failed searching", ex);
        }
    }

    /**
     * Log out of the Calbevel system.
     */
    public void logout() {
        if (ctrl == null) {
            return;
        }
        // Only a logged-in session is ended. The flag is cleared before updateKeyData is called,
        // and a second logout does nothing.
        if (isLoggedIn) {
           isLoggedIn = false;
           ctrl.updateKeyData(); 
        }
    }
    
    /**
     * Get a "Powered by Calbevel" label.
     */
    public static Text getPoweredByCalbevelLabel() {
        Text t = new Text();
        t.setText("Powered by Calbevel.");
        return t;
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see se.calbevel.phone.EventHandler#onComplete(se.calbevel.phone.Event)
     */
    public void onComplete(final Event event) {
        // Handling is deferred to the Kuix worker queue instead of running in the caller's thread.
        // So isLoggedIn and foundLocks are changed, and the popup is built, inside worker tasks.
        Worker.instance.pushTask(new TmWorkerTask() {
            public boolean runProtected() {
                // Codes are compared one after another. A code that matches none of them is only
                // logged with its number.
                if (event.getCode() == API.USER_LOGGED_IN) {
                    // Login completed.
                    isLoggedIn = true;
                } else if (event.getCode() == API.LOCK_COMPLETE) {
                    EventLog.add("Lock completed.");
                } else if (event.getCode() == API.PHONE_REGISTER_COMPLETE) {
                    EventLog.add("Calbevel license was registered successfully.");
                } else if (event.getCode() == API.UNLOCK_COMPLETE) {
                    EventLog.add("Unlock completed.");
                } else if (event.getCode() == API.PHONE_UPDATE_COMPLETE) {
                    EventLog.add("Calbevel background update completed.");
                } else if (event.getCode() == API.SEARCH_COMPLETE) {
                    // Search completed.
                    onSearchComplete();
                } else if (event.getCode() == API.LOCK_FOUND) {
                    EventLog.add("Found lock: " + event.getMsg());
                    // Each message is stored exactly as received. onSearchComplete later treats
                    // the String entries as person ids.
                    foundLocks.addElement(event.getMsg());
                }  else {
                    EventLog.add("Calbevel: " + event.getCode());                    
                }
                return true;
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see se.calbevel.phone.EventHandler#onError(se.calbevel.phone.Event)
     */
    public void onError(final Event event) {
        Worker.instance.pushTask(new TmWorkerTask() {
            public boolean runProtected() {
                // msg stays null for USER_COULD_NOT_LOGIN and for unrecognised codes, which are
                // only logged. Every other listed code gives a Swedish alert text.
                String msg = null;
                if (event.getCode() == API.APP_NOT_REGISTERED) {
                    msg = "Nyckelhanteringen \u00e4r inte registrerad.";
                } else if (event.getCode() == API.INVALID_LICENSE_KEY) {
                    msg = "Licensnyckeln \u00e4r ogiltlig.";
                } else if (event.getCode() == API.LIC_KEY_ALREADY_USED) {
                    msg = "Licensnyckeln anv\u00e4nds redan.";
                } else if (event.getCode() == API.LOCK_ACCESS_DENIED) {
                    msg = "Du \u00e4r inte beh\u00f6rig att \u00f6ppna l\u00e5set.";
                } else if (event.getCode() == API.LOCK_CONNECT_FAILED) {
                    msg = "Kunde inte ansluta till l\u00e5set.";
                } else if (event.getCode() == API.PHONE_MEM_CORRUPT) {
                    msg = "Telefon minnet \u00e4r korrupt.";   
                } else if (event.getCode() == API.NO_LOCK_FOR_CARETAKER) {
                    msg = "L\u00e5set hittades inte i registret.";                    
                } else if (event.getCode() == API.USER_NOT_LOGGED_IN) {
                    msg = "Ej inloggad i nyckelsystemet.";   
                } else if (event.getCode() == API.LOCK_COMM_ERROR) {
                    msg = "Kommunikationsfel med l\u00e5set.";                    
                } else if (event.getCode() == API.SERVER_DOWN) {
                    msg = "L\u00e5scentralen \u00e4r otillg\u00e4nglig.";                    
                } else if (event.getCode() == API.PHONE_NOT_FOUND) {
                    msg = "Telefonen hittades inte i nyckelcentralens register.";                    
                } else if (event.getCode() == API.USER_COULD_NOT_LOGIN) {
                    EventLog.add("Misslyckades logga in mot nyckelsystemet.");                  
                } else if (event.getCode() == API.LOCK_TIME_OUT) {
                    msg = "L\u00e5set tog f\u00f6r l\u00e5ng tid. Avbr\u00f6t.";                    
                } else if (event.getCode() == API.PHONE_BLOCKED) {
                    msg = "Telefonen \u00e4r sp\u00e4rrad fr\u00e5n l\u00e5ssystemet.";                    
                } else if (event.getCode() == API.UNKNOWN_ERROR) {
                    msg = "Ok\u00e4nt fel med l\u00e5ssystemet.";
                } else {
                    EventLog.add("CalbevelError: " + event.getCode());          
                }
                if (msg != null) {
                    TmAlerts.alertError(msg);
                    // Requests a revalidation of the Kuix canvas so that the alert just raised
                    // gets laid out and shown.
                    Kuix.getCanvas().revalidateAsSoonAsPossible();
                }
                return true;
            }
        });
    }

    /*
     * (non-Javadoc)
     * 
     * @see se.calbevel.phone.EventHandler#onGuiLocked()
     */
    public void onGuiLocked() {
        if (ctrl == null) {
            return;
        }
        // The controller is told about UI locking only during a logged-in session; otherwise the
        // notification is ignored.
        if (isLoggedIn) {
            EventLog.add("Calbevel: Calling appHasLockedUI(true).");
            ctrl.appHasLockedUI(true);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see se.calbevel.phone.EventHandler#onGuiUnlocked()
     */
    public void onGuiUnlocked() {
        if (ctrl == null) {
            return;
        }
        if (isLoggedIn) {
            EventLog.add("Calbevel: Calling appHasLockedUI(false).");
            // Mirrors onGuiLocked, passing false once the UI is unlocked.
            ctrl.appHasLockedUI(false);
        }
    }
    
    public String getBluetoothName() {
        // Any failure, including a missing Bluetooth stack, is logged and the fixed text "Unknown"
        // is returned. Callers get a string instead of an exception.
        try {
            LocalDevice local = LocalDevice.getLocalDevice();
            return local.getFriendlyName();
        } catch (Exception ex) {
            EventLog.addError("Failed getting BT-friendly name.", ex);
            return "Unknown";
        }
    }

    public String getBluetoothAddress() {
        // Same fallback as getBluetoothName. A failure shows up only in the log, since the caller
        // just receives "Unknown".
        try {
            LocalDevice local = LocalDevice.getLocalDevice();
            return local.getBluetoothAddress();
        } catch (Exception ex) {
            EventLog.addError("Failed getting BT-address.", ex);
            return "Unknown";
        }
    }
    
    /**
     * Runs on the worker when SEARCH_COMPLETE arrives. It first maps each found lock id to a
     * PersonInfo, skipping non-String entries and ids with no matching person. Two ids that map to
     * the same person give two entries for that person.
     */
    private void onSearchComplete() {
        Vector personInfoList = new Vector();

        Enumeration e = foundLocks.elements();
        while (e.hasMoreElements()) {
            Object o = e.nextElement();
            if (o instanceof String) {
                PersonInfo pi = VisitHandler.get().findPersonInfoById((String) o);
                if (pi != null) {
                    personInfoList.addElement(pi);
                }
            }
        }

        Widget c = new PopupWithButtons();
        if (!personInfoList.isEmpty()) {
            
            e = personInfoList.elements();
            while (e.hasMoreElements()) {
                PersonInfo pi = (PersonInfo) e.nextElement();
                Vector plannedVisits = VisitHandler.get().findPlannedVisitsByPersonInfo(pi);
                // Outside action mode, each person gets one button, with the name cut by
                // StringUtil.limit to 20, that starts an unplanned visit tagged CALBEVEL-LOCK. In
                // action mode, each person gets a header and a row of buttons.
                if (!SessionHandler.get().getSettings().isActionMode()) {
                    c.add(UiUtil.createButton(StringUtil.limit(pi.getName(), 20), TmCmd
                            .getActionString(TmCmd.NewUnplannedVisit, new String[] { pi.getKey(), "CALBEVEL-LOCK" })));
                } else {

                    // Create a header.
                    c.add(UiUtil.newLabelItem(pi.getName(), "font-style: underlined"));

                    // Create buttons for the person.
                    Widget c2 = new Widget();
                    // The inline layout places the planned-visit and unplanned-visit buttons side
                    // by side in one row under the person's header.
                    c2.parseAuthorStyle("layout: inlinelayout(false,fill);");
                    if (plannedVisits.size() > 0) {
                        EventLog.add("Found a planned visit.");

                        // Only the first visit returned by findPlannedVisitsByPersonInfo gets a
                        // start button, so the order of that list decides which visit is offered.
                        Visit v = (Visit) plannedVisits.elementAt(0);
                        c2.add(UiUtil.createButton(getVisitButtonName(v), TmCmd.getActionString(TmCmd.StartVisit,
                                new String[] { v.getKey(), "CALBEVEL-LOCK" })));

                    } else {
                        EventLog.add("Didn't find any planned visits.");
                    }
                    // Start unplanned visit
                    c2.add(UiUtil.createButton(StringUtil.limit(Texts.CMD_NEW_UNPLANNED_VISIT, 20), TmCmd
                            .getActionString(TmCmd.NewUnplannedVisit, new String[] { pi.getKey(), "CALBEVEL-LOCK" })));

                    // Add visit buttons to the view.
                    c.add(c2);
                }
            }

            c.add(UiUtil.createButton(Texts.CMD_BACK, null));
            // The popup is shown only when at least one found lock matched a person. The back
            // button at its end carries no action string.
            TmAlerts.alertBlocking(c);
        } else {
            // Reached when the search found no locks or none of them matched a known person. The
            // prepared popup is dropped and only a timed alert is shown, with 10000 as its second
            // argument.
            TmAlerts.alert(Texts.ALERT_NO_LOCKS_FOUND, 10000);
            EventLog.add("Didn't find any PersonInfo.");
        }
    }
    
    /**
     * Joins the formatted start time, a space and the visit name, then limits the result through
     * StringUtil.limit to 15, a tighter bound than the 20 used for person-name buttons.
     */
    private static String getVisitButtonName(Visit v) {
        StringBuffer sb = new StringBuffer(CalendarUtil.getFormattedTime(v.getStartTime())).append(" ").append(
                v.getName());
        return StringUtil.limit(sb.toString(), 15);
    }


}
