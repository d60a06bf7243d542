// Stands in for Kuix's (Kalmeo) org.kalmeo.kuix.widget.Widget, written from the app's calls.
package org.kalmeo.kuix.widget;

import java.util.Hashtable;
import java.util.Vector;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.core.KuixCanvas;
import org.kalmeo.kuix.core.focus.FocusManager;
import org.kalmeo.kuix.layout.Layout;
import org.kalmeo.kuix.layout.LayoutData;
import org.kalmeo.kuix.util.Insets;
import org.kalmeo.kuix.util.Method;

/**
 * A node of the widget tree: children, id, tag, visibility, style classes,
 * inline ("author") styles and key shortcuts.
 */
public class Widget {

    public Widget parent, next, previous;
    Widget child, lastChild;

    final String tag;
    String id;
    boolean visible = true;
    String[] styleClasses;
    final Hashtable authorStyle = new Hashtable();
    /** "kind:kuixKey" to action. */
    Hashtable shortcuts;

    /** A requestFocus() made before the widget was shown; honoured when it is added. */
    boolean wantsFocus;
    static int pendingFocus;

    public Widget() {
        this("widget");
    }

    public Widget(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        changed();
    }

    /** Stand-in plumbing: whether the focus can rest on this widget. */
    public boolean isFocusable() {
        return false;
    }

    // TREE

    public Widget getChild() {
        return child;
    }

    public Widget getLastChild() {
        return lastChild;
    }

    public Widget add(Widget widget) {
        return add(widget, null, true);
    }

    /** Adds before or after ref; a null (or foreign) ref appends. */
    public Widget add(Widget widget, Widget ref, boolean after) {
        if (widget == null) {
            return this;
        }
        widget.remove();
        if (ref == null || ref.parent != this) {
            ref = lastChild;
            after = true;
        }
        if (ref == null) {
            child = lastChild = widget;
        } else if (after) {
            widget.previous = ref;
            widget.next = ref.next;
            if (ref.next != null) {
                ref.next.previous = widget;
            } else {
                lastChild = widget;
            }
            ref.next = widget;
        } else {
            widget.next = ref;
            widget.previous = ref.previous;
            if (ref.previous != null) {
                ref.previous.next = widget;
            } else {
                child = widget;
            }
            ref.previous = widget;
        }
        widget.parent = this;
        if (pendingFocus > 0) {
            widget.honourFocusRequests();
        }
        changed();
        return this;
    }

    public void remove() {
        Widget p = parent;
        if (p == null) {
            return;
        }
        if (previous != null) {
            previous.next = next;
        } else {
            p.child = next;
        }
        if (next != null) {
            next.previous = previous;
        } else {
            p.lastChild = previous;
        }
        parent = next = previous = null;
        onRemoved(p);
        changed();
    }

    public void removeAll() {
        while (child != null) {
            child.remove();
        }
    }

    protected void onRemoved(Widget parent) {
    }

    /** This widget or the first descendant with the id. */
    public Widget getWidget(String id) {
        if (id == null) {
            return null;
        }
        if (id.equals(this.id)) {
            return this;
        }
        for (Widget c = child; c != null; c = c.next) {
            Widget w = c.getWidget(id);
            if (w != null) {
                return w;
            }
        }
        return null;
    }

    // STYLE

    public void setStyleClass(String styleClass) {
        setStyleClasses(styleClass == null ? null : new String[] { styleClass });
    }

    public void setStyleClasses(String[] styleClasses) {
        this.styleClasses = styleClasses;
        changed();
    }

    public String[] getStyleClasses() {
        return styleClasses;
    }

    /** Styles are not cached: only repaints. */
    public void clearCachedStyle(boolean propagateToChildren) {
        changed();
    }

    /** Keeps "name: value; ..." pairs; plain painting uses color, font-style and font-size. */
    public void parseAuthorStyle(String style) {
        Desktop.parseProperties(style, authorStyle);
        changed();
    }

    public void setAttribute(String name, String value) {
        // Only the style attribute is acted on here. Kuix's Widget also sets attributes such as id
        // and class, which this stub ignores.
        if ("style".equals(name)) {
            parseAuthorStyle(value);
        }
    }

    public Layout getLayout() {
        return null;
    }

    public LayoutData getLayoutData() {
        return null;
    }

    public Insets getPadding() {
        // Always gives zero insets here, whatever the style sets. Kuix takes a widget's padding
        // and margin from its style.
        return new Insets(0, 0, 0, 0);
    }

    public Insets getMargin() {
        return new Insets(0, 0, 0, 0);
    }

    // SHORTCUTS

    /**
     * "key=action|key=action" with keys 0-9, *, #, up, down, left, right, fire;
     * kind 10 pressed, 11 released, 12 repeated. Adds to earlier shortcuts.
     */
    public void setShortcuts(String shortcuts, byte kind) {
        if (this.shortcuts == null) {
            this.shortcuts = new Hashtable();
        }
        int start = 0;
        while (start < shortcuts.length()) {
            int end = shortcuts.indexOf('|', start);
            if (end < 0) {
                end = shortcuts.length();
            }
            String pair = shortcuts.substring(start, end);
            int eq = pair.indexOf('=');
            if (eq > 0) {
                this.shortcuts.put(kind + ":" + keyOf(pair.substring(0, eq).trim()), pair.substring(eq + 1));
            }
            start = end + 1;
        }
    }

    private static int keyOf(String name) {
        String[] names = { "up", "down", "left", "right", "fire" };
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return 1 << i;
            }
        }
        if ("*".equals(name)) {
            return KuixCanvas.KUIX_STAR;
        }
        if ("#".equals(name)) {
            return KuixCanvas.KUIX_POUND;
        }
        if (name.length() == 1 && name.charAt(0) >= '0' && name.charAt(0) <= '9') {
            return name.charAt(0) == '0' ? KuixCanvas.KUIX_0 : KuixCanvas.KUIX_1 << (name.charAt(0) - '1');
        }
        return 0;
    }

    // FOCUS

    public FocusManager getFocusManager() {
        return parent == null ? null : parent.getFocusManager();
    }

    /** Focuses a focusable widget, now if it is shown, else once it is added where it shows. */
    public void requestFocus() {
        if (!isFocusable()) {
            return;
        }
        FocusManager fm = getFocusManager();
        boolean shown = fm != null;
        for (Widget w = this; shown && w != null; w = w.parent) {
            shown = w.isVisible();
        }
        if (!shown) {
            if (!wantsFocus) {
                wantsFocus = true;
                pendingFocus++;
            }
            return;
        }
        if (wantsFocus) {
            wantsFocus = false;
            pendingFocus--;
        }
        if (fm.getFocusedWidget() != this) {
            fm.requestFocus(this);
            fire(((FocusableWidget) this).onFocus);
            changed();
        }
    }

    public boolean isFocused() {
        FocusManager fm = getFocusManager();
        return fm != null && fm.getFocusedWidget() == this;
    }

    private void honourFocusRequests() {
        if (wantsFocus) {
            requestFocus();
        }
        for (Widget c = child; c != null; c = c.next) {
            c.honourFocusRequests();
        }
    }

    // STAND-IN INTERNALS

    /** Handles a pressed key while focused; true when used. */
    boolean processKeyEvent(int key, char c) {
        return false;
    }

    /** Adds the lines this widget paints. */
    void collect(Desktop d, Vector out, Widget owner) {
        if (owner == null && isFocusable()) {
            owner = this;
        }
        for (Widget c = child; c != null; c = c.next) {
            if (c.isVisible()) {
                c.collect(d, out, owner);
            }
        }
    }

    static void fire(String action) {
        if (action != null) {
            Kuix.callActionMethod(new Method(action));
        }
    }

    static void changed() {
        KuixCanvas canvas = Kuix.getCanvas();
        if (canvas != null) {
            canvas.repaintNextFrame();
        }
    }
}
