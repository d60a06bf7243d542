// Stands in for Kuix's (Kalmeo) org.kalmeo.kuix.widget.TabFolder, written from the app's calls.
package org.kalmeo.kuix.widget;

import java.util.Vector;

import org.kalmeo.kuix.core.focus.FocusManager;

/** Tabs: the first added is current; LEFT and RIGHT change tab; a null current tab is ignored. */
public class TabFolder extends Widget {

    TabItem current;

    public TabFolder() {
        super("tabfolder");
    }

    public void addTabItem(TabItem tabItem) {
        add(tabItem);
        if (current == null) {
            current = tabItem;
        }
    }

    public TabItem getCurrentTabItem() {
        return current;
    }

    public void setCurrentTabItem(TabItem tabItem) {
        if (tabItem == null || tabItem.parent != this) {
            return;
        }
        current = tabItem;
        changed();
        FocusManager fm = getFocusManager();
        if (fm != null) {
            fm.focusFirst();
        }
    }

    void step(boolean forward) {
        Widget w = current == null ? null : forward ? current.next : current.previous;
        if (w == null) {
            w = forward ? child : lastChild;
        }
        setCurrentTabItem((TabItem) w);
    }

    void collect(Desktop d, Vector out, Widget owner) {
        StringBuffer sb = new StringBuffer();
        for (Widget c = child; c != null; c = c.next) {
            String label = ((TabItem) c).label;
            sb.append(c == current ? "[" + label + "] " : label + " ");
        }
        d.addText(this, sb.toString().trim(), owner, out);
        super.collect(d, out, owner);
    }
}
