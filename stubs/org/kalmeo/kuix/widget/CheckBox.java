// Stands in for Kuix's (Kalmeo) org.kalmeo.kuix.widget.CheckBox, written from the app's calls.
package org.kalmeo.kuix.widget;

import java.util.Vector;

/** FIRE toggles and fires the select or unselect action; setSelected() fires nothing. */
public class CheckBox extends FocusableWidget {

    private boolean selected;
    private String onSelect, onUnselect;

    public CheckBox() {
        super("checkbox");
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
        changed();
    }

    public void setOnSelect(String onSelect) {
        this.onSelect = onSelect;
    }

    public void setOnUnselect(String onUnselect) {
        this.onUnselect = onUnselect;
    }

    public boolean processActionEvent() {
        setSelected(!selected);
        fire(selected ? onSelect : onUnselect);
        return true;
    }

    void collect(Desktop d, Vector out, Widget owner) {
        d.addText(this, (selected ? "[x] " : "[ ] ") + Desktop.textOf(this), this, out);
    }
}
