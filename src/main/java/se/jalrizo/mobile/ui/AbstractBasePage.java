/*
 * Base for application pages driven by Kuix's frame stack. Showing a page makes it current through
 * the MIDlet. onAdded then builds its Screen once, adding a title bar and calling the subclass's
 * populateScreen. onRemoved drops the screen so it is rebuilt the next time. Menu helpers place
 * commands on the screen's two soft-key menus, moving commands into a popup behind a "more" entry
 * once a menu holds more than one. onMessage handles the commands shared by all pages and returns
 * true for any it does not recognise, while one static observer is told whenever a page is shown.
 */
package se.jalrizo.mobile.ui;

import javax.microedition.lcdui.Displayable;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.widget.Menu;
import org.kalmeo.kuix.widget.MenuItem;
import org.kalmeo.kuix.widget.Screen;
import org.kalmeo.kuix.widget.Text;
import org.kalmeo.kuix.widget.TextArea;
import org.kalmeo.kuix.widget.Widget;
import org.kalmeo.util.frame.Frame;
import org.kalmeo.util.worker.Worker;

import se.jalrizo.mobile.AlarmHandler;
import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.KeyLockHandler;
import se.jalrizo.mobile.SessionHandler;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.VisitHandler;
import se.jalrizo.mobile.dm800.data.AlarmInfo;
import se.jalrizo.mobile.dm800.data.PersonInfo;
import se.jalrizo.mobile.dm800.data.Visit;
import se.jalrizo.mobile.lock.CalbevelHandler;
import se.jalrizo.mobile.tag.BtTagSearcher;
import se.jalrizo.mobile.ui.alarm.AlarmPage;
import se.jalrizo.mobile.ui.visit.PersonInfoListPage;
import se.jalrizo.mobile.ui.visit.VisitPage;
import se.jalrizo.mobile.util.LogUtil;
import se.jalrizo.mobile.util.StringUtil;

public abstract class AbstractBasePage implements Frame {

    /**
     * Callback for whoever needs to know when any page is shown; onShown calls it at the end of
     * every show(boolean).
     */
    public interface PageObserver {
        abstract public void pageShown(AbstractBasePage page);
    }

    /**
     * Null before the first onAdded and again after onRemoved, which is why every helper below
     * checks it first.
     */
    protected Screen screen;

    //
    // OBSERVER
    //

    /** The single page observer */
    private static PageObserver pageObserver;

    public AbstractBasePage() {
    }

    /**
     * Replaces any observer set before; passing null stops notification, since onShown checks for
     * null.
     */
    public static void setPageObserver(PageObserver observer) {
        pageObserver = observer;
    }

    //
    // UI HELPERS
    //

    public void setTitle(String text) {
        TitleBar tb = getTitleBar();
        tb.setTitle(text);
    }

    /**
     * Looks the title bar up by id "tb" on the current screen. If none exists yet, as on the call
     * from onAdded, a new bar with that id is returned for the caller to add. Returns null while
     * there is no screen.
     */
    public TitleBar getTitleBar() {
        if (screen == null) return null;
        TitleBar tb = (TitleBar) screen.getWidget("tb");
        if (tb == null) {
            tb = new TitleBar();
            tb.setId("tb");
        }
        return tb;
    }

    /**
     * A canvas narrower than 230 pixels counts as small; the width is read on every call rather
     * than cached.
     */
    protected boolean isSmallDisplay() {
        return ((Displayable) Kuix.getCanvas()).getWidth() < 230;
    }

    /**
     * Appends three widgets in order, so each label and value pair is followed by its own break
     * widget.
     */
    protected void addLabelAndValueItemToWidget(Widget w, String label, String value) {
        // For each item, write label, value and a break
        w.add(newLabelItem(label));
        w.add(newValueItem(value));
        w.add(new Widget("break"));
    }

    protected Text newLabelItem(String label) {
        return newLabelItem(label, null);
    }

    protected Text newUnderlinedLabelItem(String label) {
        return newLabelItem(label, "font-style: underlined");
    }

    /**
     * A null or empty style leaves the text with default styling; otherwise the string is parsed
     * as an author style, as the underlined variant does.
     */
    protected Text newLabelItem(String label, String style) {
        Text item = new Text();
        item.setText(label);
        if (style != null && style.length() > 0) {
            item.parseAuthorStyle(style);
        }
        return item;
    }

    protected TextArea newValueItem(String value) {
        return newValueItem(value, null);
    }

    /**
     * Passes the not-available text as the default value; the WithEmptyDefaultValue variants pass
     * an empty string instead.
     */
    protected TextArea newValueItem(String value, String style) {
        return newValueItem(value, style, Texts.VALUE_NOT_AVAILABLE);
    }

    protected TextArea newValueItemWithEmptyDefaultValue(String value) {
        return newValueItem(value, null, "");
    }

    protected TextArea newValueItemWithEmptyDefaultValue(String value, String style) {
        return newValueItem(value, style, "");
    }

    protected TextArea newValueItem(String value, String style, String defValue) {
        return UiUtil.newValueItem(value, style, defValue);
    }

    //
    // MENU
    //

    protected MenuItem getMenuItem(String id) {
        // Reuses an item with this id if the bottom bar already holds one; otherwise builds a new
        // item whose action is the id itself and whose label is derived from it.
        if (screen == null) return null;
        
        MenuItem mi = (MenuItem) screen.getBottomBar().getWidget(id);
        if (mi == null) {
            mi = new MenuItem();
            mi.setId(id);
            mi.setOnAction(id);
            Text miText = new Text();
            // The label is the id after its first underscore, cut before any '(' and with
            // remaining underscores turned to spaces: "cmd_Show_log(x)" gives "Show_log(x)", then
            // "Show_log", then "Show log". With no underscore, indexOf gives -1 and the whole id
            // is used.
            String s = id.substring(id.indexOf('_') + 1);
            int paramIndex;
            if ((paramIndex = s.indexOf('(')) != -1) {
                s = s.substring(0, paramIndex);
            }
            miText.setText(s.replace('_', ' '));
            mi.add(miText);
        }
        return mi;
    }

    /**
     * Left and right map to the screen's first and second menu; both do nothing before the screen
     * exists.
     */
    public void addLeftCommand(String cmdName) {
        if (screen == null) {
            return;
        }

        addCommand(screen.getFirstMenu(), cmdName);
    }

    public void addRightCommand(String cmdName) {
        if (screen == null) {
            return;
        }

        addCommand(screen.getSecondMenu(), cmdName);
    }

    public MenuItem addCommand(Menu menu, String cmdName) {
        if (screen == null) {
            return null;
        }

        // Returns null without adding anything when a widget with this command id already exists
        // anywhere on the screen.
        Widget w = screen.getWidget(cmdName);
        if (w != null) return null;

        // Makes the menu visible again, since removeCommand and removeAllCommands hide menus they
        // empty.
        menu.setVisible(true);

        // Add menu item to popup, creating it if necessary
        MenuItem newMenuItem = getMenuItem(cmdName);

        // All end visit, reject alarm, and exception commands should be red
        if (TmCmd.RejectAlarm.equals(cmdName)
                || TmCmd.EndVisit.equals(cmdName)
                || TmCmd.ShowVisitException.equals(cmdName)) {
            newMenuItem.setStyleClass("red");
            newMenuItem.clearCachedStyle(true);
        }

        if (menu.getChild() == null) {
            // There is no current menu: add this one directly

            Text text = (Text)(new Text().setText(((Text) newMenuItem.getChild()).getText()));
            // The copy carries the command id, so the duplicate check above and removeCommand can
            // find it by id; the MenuItem itself is not added in this branch.
            text.setId(cmdName);

            menu.add(text);
            menu.setOnAction(newMenuItem.getOnAction());
            menu.setStyleClasses(newMenuItem.getStyleClasses());
        } else {
            // There is already a menu item in this menu

            if (cmdName.equals(menu.getChild().getId())) {
                // The same item is already added
                return newMenuItem;
            }

            if (menu.getPopup().getChild() == null) {
                // There are no items in this popup: move the existing menu item
                // to the popup and replace it with "more"

                String id = menu.getChild().getId();
                // Example: with Back on the key, adding Call moves a Back item into the popup and
                // puts the "more" text on the key. Call is then appended to the popup below.
                menu.getChild().remove();
                menu.getPopup().add(getMenuItem(id));
                menu.add(new Text().setText(Texts.CMD_MORE));
                // The key no longer fires a single command directly once it stands for several.
                menu.setOnAction(null);
            } else {
                // Check previous menu items: if one is identical, just stop

                for (Widget child = menu.getPopup().getChild(); child != null;
                     child = child.next) {
                    if (child == newMenuItem) {
                        return newMenuItem;
                    }
                }
            }
            // Items are appended, so popup order follows the order of addCommand calls.
            menu.getPopup().add(newMenuItem);
        }
        return newMenuItem;
    }

    public void removeCommand(String cmdName) {
        if (screen == null) {
            return;
        }

        // The widget is found by id anywhere on the screen. If removing it leaves a Menu parent
        // with no child, that menu is hidden.
        Widget w = screen.getWidget(cmdName);
        if (w != null) {
            Widget p = w.parent;
            w.remove();
            if (p != null && p instanceof Menu && p.getChild() == null) {
                // Hide menu if empty
                p.setVisible(false);
            }
        }
    }

    /**
     * Empties and hides both soft-key menus; shortcuts set with setShortcuts are left as they are.
     */
    public void removeAllCommands() {
        if (screen == null) {
            return;
        }

        screen.getFirstMenu().removeAll();
        screen.getFirstMenu().setVisible(false);
        screen.getSecondMenu().removeAll();
        screen.getSecondMenu().setVisible(false);
    }

    //
    // PAGE MANAGEMENT
    //

    protected AbstractBasePage previousPage;

    /**
     * Set by showReloaded when this page replaces another and cleared by showPrevious after going
     * back once.
     */
    public AbstractBasePage getPreviousPage() {
        return previousPage;
    }

    /**
     * Shows this page. It should always be shown by using this method to make
     * the back button work.
     */
    public void show() {
        show(false);
    }

    /**
     * Goes through showReloaded when a reload is requested or another page is current. If this
     * page is already current, it only dismisses the current alert. Either way the observer is
     * notified. Before Kuix is initialised nothing is shown, but the log entry is still written.
     */
    public void show(boolean reload) {
        EventLog.add("Showing " + this.toString());

        if (!Kuix.isInitialized()) return;

        if (reload || TmMIDlet.get().getCurrentPage() != this) {
            showReloaded();
        } else {
            TmAlerts.hideCurrentAlert();
        }

        onShown();
    }

    public void showReloaded() {
        TmAlerts.hideCurrentAlert();
        // Only records the replaced page when switching from another page. Reloading the current
        // page therefore keeps its existing back target instead of pointing it at itself.
        if (TmMIDlet.get().getCurrentPage() != this) {
            previousPage = TmMIDlet.get().setCurrentPage(this);
        } else {
            TmMIDlet.get().setCurrentPage(this);
        }
    }

    /**
     * The blocking alert and repaint request come first so the alert can appear. The real show
     * runs later on the worker thread, and it dismisses the alert again through showReloaded or
     * hideCurrentAlert.
     */
    public void showLoading() {
        TmAlerts.alertBlocking(Texts.ALERT_LOADING_DATA);
        Kuix.getCanvas().revalidateAsSoonAsPossible();

        Worker.instance.pushTask(new TmWorkerTask() {
            public boolean runProtected() {
                AbstractBasePage.this.show();
                return true;
            }
        });
    }

    /**
     * Goes back one step only: previousPage is cleared after use. With no previous page the login
     * page is shown instead. setCurrentPage is called directly here, so the returned page's own
     * previousPage is not changed.
     */
    public void showPrevious() {
        if (previousPage != null) {
            TmMIDlet.get().setCurrentPage(previousPage);
            previousPage = null;
        } else {
            LoginPage.get().show();
        }
    }

    //
    // SCREEN
    //

    protected abstract void populateScreen(Screen screen);

    /**
     * Dropping the screen makes the next onAdded build and populate a fresh one.
     */
    protected void disposeScreen() {
        screen = null;
    }

    //
    // FRAME
    //

    public void onAdded() {
        // populateScreen runs after the title bar is in the top bar, so a setTitle call inside it
        // finds the bar by id. setCurrent runs on every add, whether or not the screen was just
        // built.
        if (screen == null) {
            screen = new Screen();
            screen.getTopBar().add(getTitleBar());

            populateScreen(screen);
        }

        screen.setCurrent();
    }

    /**
     * Drops the screen and requests garbage collection so its widgets can be reclaimed.
     */
    public void onRemoved() {
        disposeScreen();
        System.gc();
    }

    public boolean onMessage(Object identifier, Object[] arguments) {
        // Every recognised command returns false to mark it handled; only unknown identifiers
        // reach the final return true, and subclasses such as CallPage fall back to this method.
        if (TmCmd.EnableExtraDebugging.equals(identifier)) {
            EventLog.enableExtraDebugging(true);
            TmAlerts.alert(Texts.ALERT_EXTRA_LOGGING_ENABLED);
            return false;
        } else if (TmCmd.ToggleKeyLock.equals(identifier)) {
            if (KeyLockHandler.isKeyLockEnabled()) {
                KeyLockHandler.enableKeyLock(false);
                TmAlerts.alert(Texts.ALERT_KEYLOCK_DISABLED);
            } else {
                KeyLockHandler.enableKeyLock(true);
                TmAlerts.alert(Texts.ALERT_KEYLOCK_ENABLED);
            }
            return false;
        }

        if (TmCmd.UpdateApp.equals(identifier)) {
            // try to update the application from a link. if the request fails,
            // just continue despite the error
            try {
                EventLog.add("Requesting URL:" + SessionHandler.get().getLastRequiredAppUrl());
                TmMIDlet.get().platformRequest(SessionHandler.get().getLastRequiredAppUrl());
            } catch(Exception e) {
                EventLog.addError("Failed to update the application.", e);
            }
            SessionHandler.get().afterFirstLogin();
            return false;
        } else if (TmCmd.SkipUpdateApp.equals(identifier)) {
            // Skipping continues the login the same way as after an update request.
            SessionHandler.get().afterFirstLogin();
            return false;
        } else if (TmCmd.ShowEventLog.equals(identifier)) {
            EventLogPage.get().show();
            return false;
        } else if (TmCmd.ShowLockPopup.equals(identifier)) {
            KeyLockHandler.showLockPopup();
            return false;
        } else if (TmCmd.HideLockPopup.equals(identifier)) {
            KeyLockHandler.hideLockPopup();
            // Pages overriding onKeyLockHidden are notified here, after the popup is hidden.
            onKeyLockHidden();
            return false;
        } else if (TmCmd.ShowRightButtonUnlockPopup.equals(identifier)) {
            KeyLockHandler.showRightButtonUnlockPopup();
            return false;
        } else if (TmCmd.ShowRightButtonLockPopup.equals(identifier)) {
            KeyLockHandler.showRightButtonLockPopup();
            return false;
        } else if (TmCmd.ConfirmResetStorage.equals(identifier)) {
            // The Confirm commands only open a confirmation alert naming the real command, which
            // then arrives as a separate message.
            TmAlerts.alertConfirmation(Texts.ALERT_RESET_STORAGE_CONFIRMATION,
                    TmCmd.ResetStorage, null);
            return false;
        } else if (TmCmd.ResetStorage.equals(identifier)) {
            TmAlerts.hideCurrentAlert();
            TmMIDlet.get().deleteAllStoredNonSettingsData();
            return false;
        } else if (TmCmd.ConfirmMailEventLog.equals(identifier)) {
            TmAlerts.alertConfirmation(Texts.ALERT_SEND_LOG_CONFIRMATION,
                    TmCmd.MailEventLog, null);
            return false;
        } else if (TmCmd.MailEventLog.equals(identifier)) {
            // Follows the same pattern as showLoading: a blocking alert and repaint now, then the
            // log is mailed on the worker thread before the alert is hidden and the canvas
            // repainted again.
            TmAlerts.alertBlocking(Texts.ALERT_SENDING_DATA);
            Kuix.getCanvas().revalidateAsSoonAsPossible();
            Worker.instance.pushTask(new TmWorkerTask() {
                public boolean runProtected() {
                    LogUtil.MailEventLog();
                    TmAlerts.hideCurrentAlert();
                    Kuix.getCanvas().revalidateAsSoonAsPossible();
                    return true;
                }
            });
            return false;
        } else if (TmCmd.Back.equals(identifier)) {
            showPrevious();
            return false;
        } else if (TmCmd.HideApplication.equals(identifier)) {
            TmMIDlet.get().hideApplication();
            return false;
        } else if (TmCmd.NewUnplannedVisit.equals(identifier))   {
            // arguments[0] is a person key and the optional arguments[1] is the presence
            // verification method, defaulting to "None". With no key, or one matching no person,
            // the person list is shown instead of starting a visit.
            PersonInfo pInfo = null;
            EventLog.add("NewUnplannedVisit");
            if (arguments.length > 0) {
                pInfo = VisitHandler.get().findPersonInfoByKey(arguments[0].toString());
            }
            if (pInfo == null) {
                PersonInfoListPage.get().showLoading();
                return false;
            }
            
            String key = (String)arguments[0];

            String presenceVerificationMethod = arguments.length > 1 ? arguments[1].toString() : "None";
            // Unlock the door when the visit is started through a Calbevel lock
            if (presenceVerificationMethod.equals("CALBEVEL-LOCK")
                    && CalbevelHandler.get().isLoggedIn()) {
                CalbevelHandler.get().unlock(key);
            }    
            // The person's page is shown first, and the visit is started later on the worker
            // thread.
            final VisitPage page = UiUtil.showPersonInfoPage(pInfo, presenceVerificationMethod);
            
            Worker.instance.pushTask(new TmWorkerTask() {
                public boolean runProtected() {
                    page.startVisit(false);
                    return true;
                }
            });
            return false;

        } else if (TmCmd.StartVisit.equals(identifier)) {
            if (arguments.length > 0) {
                if(arguments[0] instanceof String) {
                    String key = (String)arguments[0];
                    // Only a String key is acted on. Another argument type, or a key matching no
                    // planned visit, is ignored but still reported as handled.
                    Visit v = VisitHandler.get().findPlannedVisitByKey(key);
                    if(v == null) {
                        return false;
                    }
                    String presenceVerificationMethod = arguments.length > 1 ? arguments[1].toString() : "None";
                    // Unlock the door when the visit is started through a Calbevel lock
                    if (presenceVerificationMethod.equals("CALBEVEL-LOCK")
                            && CalbevelHandler.get().isLoggedIn()) {
                        CalbevelHandler.get().unlock(v.pInfo.getKey()); // the person behind the door, not the visit
                    }    
                    
                    // The method is stored on the visit before the page gets it. startVisit(true)
                    // runs before the page is shown behind a loading alert.
                    v.presenceVerificationMethod = presenceVerificationMethod;
                    VisitPage.get().setVisit(v);
                    VisitPage.get().startVisit(true);

                    TmAlerts.alertBlocking(Texts.ALERT_LOADING_DATA);
                    Kuix.getCanvas().revalidateAsSoonAsPossible();

                    Worker.instance.pushTask(new TmWorkerTask() {
                        public boolean runProtected() {
                            VisitPage.get().show();
                            return true;
                        }
                    });
                }
            }
            return false;
        } else if (TmCmd.ShowRFID.equals(identifier)) {
            if (arguments.length > 0)  {
                // Shows the first argument as text in a blocking alert and records it in the event
                // log.
                TmAlerts.alertBlocking(arguments[0].toString());
                EventLog.add("Visade m\u00e4rket " + arguments[0].toString());
            }
            return false;
        } else if (TmCmd.ShowCallPage.equals(identifier)) {
            CallPage.get().show();
            return false;
        } else if (TmCmd.ShowMonitoredAlarmInfo.equals(identifier)) {
            // Only the first monitored alarm is opened; with none, the command does nothing.
            AlarmInfo ai = AlarmHandler.get().getFirstMonitoredAlarmInfo();
            if (ai != null)
                AlarmPage.get().loadAndShowAlarm(ai);
            return false;
        } else if (TmCmd.ShowStartedVisit.equals(identifier)) {
            // Only the first started visit is opened; with none, the command does nothing.
            Visit v = VisitHandler.get().getFirstStartedVisit();
            if (v != null)
                VisitPage.get().loadAndShowVisit(v);
            return false;
        } else if (TmCmd.SearchForTags.equals(identifier) || TmCmd.SearchForTagsShortcut.equals(identifier)) {
            // The menu command and its shortcut both land here, and each request creates a new
            // searcher.
            TmAlerts.alert(Texts.ALERT_SEARCHING_FOR_TAGS, 10000);
            BtTagSearcher detector = new BtTagSearcher();
            detector.searchForTags();
            return false;
        } else if (TmCmd.SearchForLocks.equals(identifier) || TmCmd.SearchForLocksShortcut.equals(identifier)) {
            TmAlerts.alert(Texts.ALERT_SEARCHING, 10000);
            CalbevelHandler.get().search();
            return false;
        }


        return true;
    }

    /**
     * Hooks with empty bodies for subclasses. onKeyLockHidden is called from the HideLockPopup
     * command, while nothing in this class calls onKeyLockShown.
     */
    public void onKeyLockShown() {
        // Optional implementation
    }

    public void onKeyLockHidden() {
        // Optional implementation
    }

    protected void addBluetoothDeviceCommands(PersonInfo pInfo) {
        // Unlock and lock go on the right menu only for a person with a lock while the lock
        // handler is logged in. The tag search command is added in every case.
        if(CalbevelHandler.get().isLoggedIn() && pInfo != null && pInfo.hasCalbevelLock) {
            addRightCommand(TmCmd.UnlockDoor);
            addRightCommand(TmCmd.LockDoor);
        }
        addBluetoothTagSearchCommand();
    }

    protected void addBluetoothSearchCommands() {
        // Add shortcut for searching for locks
        if(CalbevelHandler.get().isLoggedIn() && ! VisitHandler.get().getPersonInfoList().isEmpty()) {
            StringBuffer sb = new StringBuffer();
            sb.append("1="+TmCmd.SearchForLocksShortcut);
            screen.setShortcuts(sb.toString(), (byte)10);
            addRightCommand(TmCmd.SearchForLocks);
        }

        addBluetoothTagSearchCommand();
    }

    /**
     * Requires the screen to exist: unlike the menu helpers, this method does not check it for
     * null before setting shortcuts.
     */
    private void addBluetoothTagSearchCommand() {
        // Add shortcut for searching for tags
        StringBuffer sb = new StringBuffer();
        sb.append("3=" + TmCmd.SearchForTagsShortcut);
        screen.setShortcuts(sb.toString(), (byte)10);
        addRightCommand(TmCmd.SearchForTags);
    }
    
    /**
     * True only when this page's screen is the one the desktop currently displays, so a page whose
     * screen has been disposed never counts as shown.
     */
    public boolean isShown() {
        return screen != null && screen == Kuix.getCanvas().getDesktop().getCurrentScreen();
    }
    
    private void onShown() {
        if (pageObserver != null) {
            pageObserver.pageShown(this);
        }
    }

    /**
     * Returns the class name as StringUtil.getClassName reduces it, which is also what show writes
     * to the event log.
     */
    public String toString() {
        return StringUtil.getClassName(getClass().getName());
    }
}
