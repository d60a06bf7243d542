/*
 * Fills a Kuix screen with one text area per event-log entry inside a single scroll pane, then
 * adds a Back command. The screen's one-cell grid lets the scroll pane take the whole area.
 */
package se.jalrizo.mobile.ui;

import java.util.Vector;

import org.kalmeo.kuix.widget.Screen;
import org.kalmeo.kuix.widget.ScrollPane;
import org.kalmeo.kuix.widget.TextArea;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.TmMIDlet;

/**
 * Shows the entries of the event log, most recent first.
 */
public class EventLogPage extends AbstractBasePage {

    /**
     * Returns the page held by the MIDlet rather than creating a new one.
     */
    public static EventLogPage get() {
        return TmMIDlet.get().getEventLogPage();
    }

    public void populateScreen(Screen screen) {
        setTitle("Event Log");

        screen.parseAuthorStyle("layout: gridlayout(1,1);");

        ScrollPane sp = new ScrollPane();
        screen.add(sp);

        // Each entry's text is copied into a text area here, so entries logged later appear only
        // after the screen is populated again.
        Vector entries = EventLog.getInstance().getEntryStringsReversed();
        for (int i = 0; i < entries.size(); i++) {
            TextArea t = new TextArea();
            t.setText((String) entries.elementAt(i));
            sp.add(t);
        }

        addRightCommand(TmCmd.Back);
    }
}
