// Stands in for Kuix's (Kalmeo) org.kalmeo.kuix.widget.Button, written from the app's calls.
package org.kalmeo.kuix.widget;

import java.util.Vector;

/** FIRE on a focused button fires its action. */
public class Button extends FocusableWidget {

    public Button() {
        super("button");
    }

    public void setOnAction(String onAction) {
        this.onAction = onAction;
    }

    void collect(Desktop d, Vector out, Widget owner) {
        d.addText(this, Desktop.textOf(this), this, out);
    }
}
