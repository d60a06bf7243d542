/*
 * Builds a list row for one person, with the name above the address in one container; the row id
 * is the person's key.
 */
package se.jalrizo.mobile.ui.visit;

import org.kalmeo.kuix.widget.ListItem;
import org.kalmeo.kuix.widget.Text;

import se.jalrizo.mobile.TmCmd;
import se.jalrizo.mobile.dm800.data.PersonInfo;
import se.jalrizo.mobile.ui.Container;

public class PersonInfoListItem extends ListItem {
    
    PersonInfo pi;
    
    public PersonInfoListItem(PersonInfo pi) {
        // pi must not be null, because its key is read first.
        setId(pi.getKey());
        this.pi = pi;
        Container info = new Container(true);
        info.add(new Text().setText(pi.getName()));
        info.add(new Text().setText(pi.address));
        add(info);
        // The focus action carries the person's key, so it can tell which row gained focus.
        setOnFocus(TmCmd.getActionString("PersonInfoListItemFocus", pi.getKey()));
    }
}
