/*
 * Main page that lists planned visits. It builds its command menu from device and session state
 * and handles the commands that leave this page, passing any other command to the parent list
 * page. Showing finished visits runs as a worker task behind a blocking loading alert. Logout
 * needs two steps: a confirmation first, then the real logout.
 */
package se.jalrizo.mobile.ui.visit;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.widget.Screen;
import org.kalmeo.util.worker.Worker;

import se.jalrizo.mobile.SessionHandler;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.VisitHandler;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.TmAlerts;
import se.jalrizo.mobile.ui.TmWorkerTask;
import se.jalrizo.mobile.ui.alarm.MonitoredAlarmsPage;

public class PlannedVisitsPage extends LimitedVisitListPage {
    

    public static PlannedVisitsPage get() {
        return TmMIDlet.get().getPlannedVisitsPage();
    }

    protected void populateScreen(final Screen screen) {
        super.populateScreen(screen);
        setTitle(Texts.TITLE_PLANNED_VISITS);
        // Add right commands
        if (TmMIDlet.get().isMinimizeSupported()) {
            addRightCommand(TmCmd.HideApplication); 
        }
        if (SessionHandler.get().getSettings().isAlarmMode()) {
            addRightCommand(TmCmd.ShowMonitoredAlarms);
        }
        addBluetoothSearchCommands();
        addRightCommand(TmCmd.ShowCallPage);
        // The unplanned-visit command appears only when the person info list has entries.
        if (!VisitHandler.get().getPersonInfoList().isEmpty()) {
            addRightCommand(TmCmd.NewUnplannedVisit);
        }
        addRightCommand(TmCmd.ShowFinishedVisits);
        addRightCommand(TmCmd.Logout);        
    }
    

    public boolean onMessage(Object identifier, Object[] arguments) {
        if (TmCmd.ShowFinishedVisits.equals(identifier)) {
            // The alert is shown and the canvas revalidated before the task is pushed, so the
            // loading message can be drawn while the worker builds and shows the finished visits
            // page.
            TmAlerts.alertBlocking(Texts.ALERT_LOADING_DATA);
            Kuix.getCanvas().revalidateAsSoonAsPossible();
            Worker.instance.pushTask(new TmWorkerTask()     
            {
                public boolean runProtected() 
                {
                    FinishedVisitsPage.get().show();
                    return true;
                }
            });
            // Each handled command returns false here; anything not matched falls through to the
            // parent's onMessage.
            return false;
        } else if (TmCmd.Logout.equals(identifier)) {
            // This step only asks for confirmation, and the alert is given ReallyLogout as its
            // command, which the next branch handles.
            TmAlerts.alertConfirmation(Texts.ALERT_LOGOUT_CONFIRMATION, TmCmd.ReallyLogout, null);
            return false;
        } else if (TmCmd.ReallyLogout.equals(identifier)) {
            // The screen is disposed before the session handler logs the user out.
            disposeScreen();                
            SessionHandler.get().logoutUser();
            return false;
        } else if (TmCmd.ShowMonitoredAlarms.equals(identifier)) {
            MonitoredAlarmsPage.get().show();
            return false;
        }
        return super.onMessage(identifier, arguments);
    }

    public String textWhenListIsEmpty() {
        return Texts.VALUE_NO_PLANNED_VISITS;
    }
    
    protected Object data(int index) {
        return VisitHandler.get().getPlannedVisits().elementAt(index);
    }
    
    protected int dataSize() {
        return VisitHandler.get().getPlannedVisits().size();
    }
    
    protected int indexOfData(Object o) {
        return VisitHandler.get().getPlannedVisits().indexOf(o);

    }
    
    
    
}
