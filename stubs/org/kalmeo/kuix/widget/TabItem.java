// Stands in for Kuix's (Kalmeo) org.kalmeo.kuix.widget.TabItem, written from the app's calls.
package org.kalmeo.kuix.widget;

/** A page of a TabFolder, shown only while it is the current one. */
public class TabItem extends Widget {

    String label;

    public TabItem() {
        super("tabitem");
    }

    public void setLabel(String label) {
        this.label = label;
        changed();
    }

    public boolean isVisible() {
        return visible && (!(parent instanceof TabFolder) || ((TabFolder) parent).current == this);
    }
}
