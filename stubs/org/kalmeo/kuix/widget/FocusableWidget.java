// Stands in for Kuix's (Kalmeo) org.kalmeo.kuix.widget.FocusableWidget, written from the app's calls.
package org.kalmeo.kuix.widget;

import org.kalmeo.kuix.core.KuixCanvas;

/** A widget the focus can rest on; FIRE runs processActionEvent(). */
public class FocusableWidget extends Widget {

    String onFocus;
    String onAction;

    public FocusableWidget(String tag) {
        super(tag);
    }

    /** Action fired when the widget gains the focus. */
    public void setOnFocus(String onFocus) {
        this.onFocus = onFocus;
    }

    public boolean isFocusable() {
        return true;
    }

    public boolean processActionEvent() {
        if (onAction == null) {
            return false;
        }
        fire(onAction);
        return true;
    }

    boolean processKeyEvent(int key, char c) {
        return key == KuixCanvas.KUIX_FIRE && processActionEvent();
    }
}
