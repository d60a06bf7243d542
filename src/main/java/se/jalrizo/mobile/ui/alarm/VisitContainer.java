/*
 * Builds a bordered block for a list of visits: the label sits on top and a table of visits fills
 * the centre. The constructor sets up both widgets and then fills the table once through populate.
 * Each non-null visit becomes one table row: its start time, a vertical block with the visit name,
 * the personnel name and the phone widgets, then a break widget that ends the row. A null or empty
 * list shows a single not-available text instead.
 */
package se.jalrizo.mobile.ui.alarm;

import java.util.Enumeration;
import java.util.Vector;

import org.kalmeo.kuix.widget.Text;
import org.kalmeo.kuix.widget.Widget;

import se.jalrizo.mobile.dm800.data.Visit;
import se.jalrizo.mobile.ui.Container;
import se.jalrizo.mobile.ui.DateTimeWidget;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.UiUtil;

public class VisitContainer extends Widget {
    
    /**
     * Underlined heading placed in the north slot; it holds the caption passed to the constructor.
     */
    Text label;
    /**
     * Table-layout child in the centre slot that holds one row per visit.
     */
    Widget visitsContainer;
    /**
     * Passed to UiUtil.getPhoneNumberWidgets so the phone numbers are drawn either as links or as
     * plain text.
     */
    boolean showPhoneNumbersAsLinks;
    
    public VisitContainer(boolean showPhoneNumbersAsLinks, String label, Vector visitList) {
        super("visitcontainer");
        parseAuthorStyle("layout: borderlayout");
        this.showPhoneNumbersAsLinks = showPhoneNumbersAsLinks;
        visitsContainer = new Widget();
        visitsContainer.parseAuthorStyle("layout:tablelayout; gap: 4; layout-data: bld(center)");
        add(visitsContainer);
        this.label = new Text();
        this.label.setText(label);
        this.label.parseAuthorStyle("layout-data: bld(north);font-style:underlined");
        add(this.label);
        populate(visitList);
    }
    
    /**
     * Clears the table before adding rows, so calling this again replaces the old content instead
     * of appending to it.
     */
    private void populate(Vector visitList) {
        visitsContainer.removeAll();
        if (visitList == null || visitList.size()==0) {
            Text notAvailable = new Text();
            notAvailable.setText(Texts.VALUE_NOT_AVAILABLE);
            visitsContainer.add(notAvailable);        
            return;
        }
        Enumeration e = visitList.elements();
        while (e.hasMoreElements()) {
            Visit visit = (Visit) e.nextElement();
            // Null entries are skipped and produce no row, so a list made only of nulls leaves the
            // table empty rather than showing the not-available text.
            if (visit == null) {
                continue;
            }
            // Each row is made of three cells in this order: date/time, details container, and a
            // break widget that starts the next row.
            visitsContainer.add(new DateTimeWidget(visit.startTime));
            Container c = new Container(true);
            if (visit.name != null) {
                c.add(new Text().setText(visit.name));
            }
            if (visit.personnel != null) {
                String name = visit.personnel.getFullName();
                // Calls trim on the value from getFullName, so that method must not return null; a
                // blank name adds no text.
                if (name.trim().length() > 0) {
                    c.add(new Text().setText(name));
                }                
                if (visit.personnel.phoneNumber != null && visit.personnel.phoneNumber.length() > 0) {
                    // Adds every returned widget in order; a null or empty phone number adds none.
                    Widget[] pNumWidgets = UiUtil.getPhoneNumberWidgets(visit.personnel.phoneNumber, showPhoneNumbersAsLinks);
                    for (int i=0; i<pNumWidgets.length; i++) {
                        c.add(pNumWidgets[i]);
                    }
                }
            }
            visitsContainer.add(c);
            visitsContainer.add(new Widget("break"));
        }
    }
}
