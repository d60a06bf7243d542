// Stands in for Kuix's (Kalmeo) org.kalmeo.kuix.widget.ListItem, written from the app's calls.
package org.kalmeo.kuix.widget;

public class ListItem extends FocusableWidget {

    public ListItem() {
        super("listitem");
    }
}
