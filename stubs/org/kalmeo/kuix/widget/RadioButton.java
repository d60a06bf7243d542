// Stands in for Kuix's (Kalmeo) org.kalmeo.kuix.widget.RadioButton, written from the app's calls.
package org.kalmeo.kuix.widget;

import java.util.Vector;

/** FIRE selects the button in its RadioGroup. */
public class RadioButton extends FocusableWidget {

    private String value;

    public RadioButton() {
        super("radiobutton");
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public boolean processActionEvent() {
        if (parent instanceof RadioGroup) {
            ((RadioGroup) parent).select(this);
        }
        return true;
    }

    void collect(Desktop d, Vector out, Widget owner) {
        boolean on = parent instanceof RadioGroup && ((RadioGroup) parent).selected == this;
        d.addText(this, (on ? "(*) " : "( ) ") + Desktop.textOf(this), this, out);
    }
}
