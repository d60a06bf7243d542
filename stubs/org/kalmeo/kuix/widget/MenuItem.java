// Stands in for Kuix's (Kalmeo) org.kalmeo.kuix.widget.MenuItem, written from the app's calls.
package org.kalmeo.kuix.widget;

import java.util.Vector;

public class MenuItem extends FocusableWidget {

    public MenuItem() {
        this("menuitem");
    }

    MenuItem(String tag) {
        super(tag);
    }

    public void setOnAction(String onAction) {
        this.onAction = onAction;
    }

    public String getOnAction() {
        return onAction;
    }

    void collect(Desktop d, Vector out, Widget owner) {
        d.addText(this, Desktop.textOf(this), this, out);
    }
}
