/*
 * Builds a list row for one personnel activity: a date-time widget for its start time, then a
 * padded container holding the bold name and, when present, the description.
 */
package se.jalrizo.mobile.ui.visit;

import org.kalmeo.kuix.widget.ListItem;
import org.kalmeo.kuix.widget.Text;
import org.kalmeo.kuix.widget.TextArea;

import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.dm800.data.PersonnelActivity;
import se.jalrizo.mobile.ui.Container;
import se.jalrizo.mobile.ui.DateTimeWidget;
import se.jalrizo.mobile.ui.Texts;

public class PersonnelActivityListItem extends ListItem {
    
    public PersonnelActivity activity;  
    
    public PersonnelActivityListItem(PersonnelActivity activity) {
        setId(activity.getKey());
        this.activity = activity;
        
        Container infoContainer = new Container("padding: 0 40 0 0", true);
        Text name = new Text();
        name.parseAuthorStyle("font-style: bold;");
        // name
        infoContainer.add(name);
        // A null name falls back to the not-available text, so the bold line still shows a label.
        if (activity.name!=null) {
            name.setText(activity.name);
        } else {
            name.setText(Texts.VALUE_NOT_AVAILABLE);
        }
        // Null and empty descriptions both skip the text area, so no blank area is added.
        if (activity.description != null && activity.description.length()>0) {
            TextArea desc = new TextArea();
            desc.setText(activity.description);
            infoContainer.add(desc);
        }
        // The focus action carries the activity key, which matches the row id set above.
        setOnFocus(TmCmd.getActionString("PersonnelActivityItemFocus", activity.getKey()));
        // This is added before the info container, so the start time comes first in the row.
        add(new DateTimeWidget(activity.startTime));
        add(infoContainer);
    }

}
