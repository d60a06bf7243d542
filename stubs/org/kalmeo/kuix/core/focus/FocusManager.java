// Stands in for Kuix's (Kalmeo) org.kalmeo.kuix.core.focus.FocusManager, written from the app's calls.
package org.kalmeo.kuix.core.focus;

import java.util.Vector;

import org.kalmeo.kuix.widget.Widget;

/** The focus within one root (a screen, a popup box or a menu popup). */
public class FocusManager {

    public interface EdgeFocusListener {
        void onEdgeFocus(Widget focusedWidget);
    }

    private final Widget root;
    private Widget focused;
    private EdgeFocusListener edgeFocusListener;

    public FocusManager(Widget root) {
        this.root = root;
    }

    /** The focused widget while it is still shown under the root, else null. */
    public Widget getFocusedWidget() {
        Widget f = focused;
        for (Widget w = f; w != null && w.isVisible(); w = w.parent) {
            if (w.parent == root) {
                return f;
            }
        }
        return null;
    }

    public void setEdgeFocusListener(EdgeFocusListener listener) {
        edgeFocusListener = listener;
    }

    /** Stand-in plumbing: Widget.requestFocus() records its widget here. */
    public void requestFocus(Widget widget) {
        focused = widget;
    }

    /** Stand-in plumbing: gives the focus to the first focusable widget if none holds it. */
    public void focusFirst() {
        if (getFocusedWidget() == null) {
            Vector v = focusables();
            if (!v.isEmpty()) {
                ((Widget) v.elementAt(0)).requestFocus();
            }
        }
    }

    /**
     * Stand-in plumbing: UP/DOWN. At the first (UP) or last (DOWN) widget the
     * edge-focus listener is told. Returns false when nothing could move.
     */
    public boolean moveFocus(boolean forward) {
        Vector v = focusables();
        if (v.isEmpty()) {
            return false;
        }
        Widget f = getFocusedWidget();
        int i = v.indexOf(f);
        if (i < 0) {
            ((Widget) v.elementAt(forward ? 0 : v.size() - 1)).requestFocus();
            return true;
        }
        i += forward ? 1 : -1;
        if (i >= 0 && i < v.size()) {
            ((Widget) v.elementAt(i)).requestFocus();
            return true;
        }
        if (edgeFocusListener != null) {
            edgeFocusListener.onEdgeFocus(f);
            return true;
        }
        return false;
    }

    private Vector focusables() {
        Vector v = new Vector();
        collect(root, v);
        return v;
    }

    private static void collect(Widget w, Vector v) {
        for (Widget c = w.getChild(); c != null; c = c.next) {
            if (c.isVisible()) {
                if (c.isFocusable()) {
                    v.addElement(c);
                } else {
                    collect(c, v);
                }
            }
        }
    }
}
