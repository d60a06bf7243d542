// Stands in for Kuix's (Kalmeo) org.kalmeo.kuix.widget.Screen, written from the app's calls.
package org.kalmeo.kuix.widget;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.core.focus.FocusManager;

/**
 * A screen: its children are the body; the top bar (title) and the bottom bar
 * (first menu on the left soft key, second on the right) are kept aside and
 * searched by getWidget() as well.
 */
public class Screen extends Widget {

    final Widget topBar = new Widget("topbar");
    final Widget bottomBar = new Widget("bottombar");
    final Menu firstMenu = new Menu();
    final Menu secondMenu = new Menu();
    private final FocusManager focusManager = new FocusManager(this);

    public Screen() {
        super("screen");
        bottomBar.add(firstMenu);
        bottomBar.add(secondMenu);
    }

    public Widget getTopBar() {
        return topBar;
    }

    public Widget getBottomBar() {
        return bottomBar;
    }

    public Menu getFirstMenu() {
        return firstMenu;
    }

    public Menu getSecondMenu() {
        return secondMenu;
    }

    public FocusManager getFocusManager() {
        return focusManager;
    }

    public Widget getWidget(String id) {
        Widget w = super.getWidget(id);
        if (w == null) {
            w = topBar.getWidget(id);
        }
        return w != null ? w : bottomBar.getWidget(id);
    }

    public void setCurrent() {
        Kuix.getCanvas().getDesktop().setCurrentScreen(this);
    }
}
