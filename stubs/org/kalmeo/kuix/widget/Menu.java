// Stands in for Kuix's (Kalmeo) org.kalmeo.kuix.widget.Menu, written from the app's calls.
package org.kalmeo.kuix.widget;

import org.kalmeo.kuix.core.focus.FocusManager;

/**
 * A soft-key menu of a screen: its children are its label. The soft key fires
 * the menu's action, or, without one, opens the popup of menu items.
 */
public class Menu extends MenuItem {

    final Widget popup = new Widget("menupopup") {
        private final FocusManager focusManager = new FocusManager(this);

        public FocusManager getFocusManager() {
            return focusManager;
        }
    };

    public Menu() {
        super("menu");
    }

    public Widget getPopup() {
        return popup;
    }

    public Widget getWidget(String id) {
        Widget w = super.getWidget(id);
        return w != null ? w : popup.getWidget(id);
    }

    public void removeAll() {
        super.removeAll();
        popup.removeAll();
    }

    public boolean isFocusable() {
        return false;
    }
}
