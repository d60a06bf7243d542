// Stands in for Kuix's (Kalmeo) org.kalmeo.kuix.widget.RadioGroup, written from the app's calls.
package org.kalmeo.kuix.widget;

/** Holds RadioButtons; none is selected until the user picks one, which fires the change action. */
public class RadioGroup extends Widget {

    RadioButton selected;
    private String onChange;

    public RadioGroup() {
        super("radiogroup");
    }

    public RadioButton getSelectedRadioButton() {
        return selected != null && selected.parent == this ? selected : null;
    }

    public void setOnChange(String onChange) {
        this.onChange = onChange;
    }

    void select(RadioButton button) {
        if (selected != button) {
            selected = button;
            changed();
            fire(onChange);
        }
    }
}
