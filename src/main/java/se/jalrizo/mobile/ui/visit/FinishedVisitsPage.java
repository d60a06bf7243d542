/*
 * Shows the stored, finished visits as a list page. It reuses the parent list page's screen setup,
 * sets its own title and a Back command, and serves list entries by index, count and position
 * straight from the visit handler's stored visits.
 */
package se.jalrizo.mobile.ui.visit;

import org.kalmeo.kuix.widget.Screen;

import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.TmMIDlet;
import se.jalrizo.mobile.VisitHandler;
import se.jalrizo.mobile.ui.Texts;

public class FinishedVisitsPage extends LimitedVisitListPage {

    public static FinishedVisitsPage get() {
        return TmMIDlet.get().getFinishedVisitsPage();
    }

    public void populateScreen(final Screen screen) {
        super.populateScreen(screen);
        setTitle(Texts.TITLE_FINISHED_VISITS);
        // Add right commands
        addRightCommand(TmCmd.Back); 
    }
    
    public String textWhenListIsEmpty() {
        return Texts.VALUE_NO_FINISHED_VISITS;
    }
    
    /**
     * Each accessor asks the handler for the stored visits on every call, so the page keeps no
     * list of its own.
     */
    protected Object data(int index) {
        return VisitHandler.get().getStoredVisits().elementAt(index);
    }
    
    protected int dataSize() {
        return VisitHandler.get().getStoredVisits().size();
    }
    
    protected int indexOfData(Object o) {
        return VisitHandler.get().getStoredVisits().indexOf(o);

    }
}
