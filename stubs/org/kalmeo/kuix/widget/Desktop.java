// Stands in for Kuix's (Kalmeo) org.kalmeo.kuix.widget.Desktop, written from the app's calls.
package org.kalmeo.kuix.widget;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.kalmeo.kuix.core.KuixCanvas;
import org.kalmeo.kuix.core.focus.FocusManager;

/**
 * The root: the current screen, then the popup boxes in the order shown.
 * Also the stand-in's plain painter, key dispatcher and style sheet.
 */
public class Desktop extends Widget {

    private Screen screen;
    private Menu openMenu;
    private int scrollY;
    private Widget paintedFocus;
    private boolean animated;
    private int wrapWidth;
    /** selector ("tag", ".class", "tag.class") to its properties */
    private final Hashtable rules = new Hashtable();

    public Desktop() {
        super("desktop");
    }

    public Screen getCurrentScreen() {
        return screen;
    }

    public void addPopup(PopupBox popupBox) {
        add(popupBox);
        popupBox.start();
    }

    void setCurrentScreen(Screen s) {
        if (screen != s) {
            if (screen != null) {
                screen.remove();
            }
            screen = s;
            add(s, child, false);
            scrollY = 0;
            paintedFocus = null;
        }
        openMenu = null;
        s.getFocusManager().focusFirst();
        changed();
    }

    // KEYS

    /**
     * Stand-in plumbing, on the worker thread: the top popup box takes the key;
     * else an open menu popup; else the focused widget, the screen's shortcuts,
     * then UP/DOWN focus (or scroll), LEFT/RIGHT tabs and the soft-key menus.
     */
    public void processKey(byte type, int key, char c) {
        if (lastChild instanceof PopupBox) {
            if (type == 10) {
                ((PopupBox) lastChild).processKey(key, c);
            }
            changed();
            return;
        }
        Screen s = screen;
        if (s == null) {
            return;
        }
        if (openMenu != null && (openMenu.popup.child == null || openMenu.parent != s.bottomBar)) {
            openMenu = null;
        }
        if (openMenu != null) {
            if (type == 10) {
                menuKey(s, key);
            }
            changed();
            return;
        }
        FocusManager fm = s.getFocusManager();
        Widget focused = fm.getFocusedWidget();
        if (type == 10 && focused != null && focused.processKeyEvent(key, c)) {
            changed();
            return;
        }
        String k = type + ":" + key;
        String action = shortcut(s, k);
        action = action != null ? action : shortcut(s.topBar, k);
        action = action != null ? action : shortcut(s.bottomBar, k);
        if (action != null) {
            fire(action);
        } else if (type != 10) {
            return;
        } else if (key == KuixCanvas.KUIX_UP || key == KuixCanvas.KUIX_DOWN) {
            if (!fm.moveFocus(key == KuixCanvas.KUIX_DOWN)) {
                scrollY += (key == KuixCanvas.KUIX_DOWN ? 3 : -3) * font(null).getHeight();
            }
        } else if (key == KuixCanvas.KUIX_LEFT || key == KuixCanvas.KUIX_RIGHT) {
            TabFolder tabs = tabFolder(s);
            if (tabs != null) {
                tabs.step(key == KuixCanvas.KUIX_RIGHT);
            }
        } else if (key == KuixCanvas.KUIX_SOFT_LEFT || key == KuixCanvas.KUIX_SOFT_RIGHT) {
            Menu m = key == KuixCanvas.KUIX_SOFT_LEFT ? s.firstMenu : s.secondMenu;
            if (m.isVisible() && m.child != null) {
                if (m.onAction != null) {
                    fire(m.onAction);
                } else if (m.popup.child != null) {
                    openMenu = m;
                    m.popup.getFocusManager().requestFocus(null);
                    m.popup.getFocusManager().focusFirst();
                }
            }
        }
        changed();
    }

    /** UP/DOWN move in the menu popup; FIRE or its soft key picks; the other soft key closes. */
    private void menuKey(Screen s, int key) {
        FocusManager fm = openMenu.popup.getFocusManager();
        int own = openMenu == s.firstMenu ? KuixCanvas.KUIX_SOFT_LEFT : KuixCanvas.KUIX_SOFT_RIGHT;
        if (key == KuixCanvas.KUIX_UP || key == KuixCanvas.KUIX_DOWN) {
            fm.moveFocus(key == KuixCanvas.KUIX_DOWN);
        } else if (key == KuixCanvas.KUIX_FIRE || key == own) {
            openMenu = null;
            Widget item = fm.getFocusedWidget();
            if (item != null) {
                item.processKeyEvent(KuixCanvas.KUIX_FIRE, (char) 0);
            }
        } else if (key == KuixCanvas.KUIX_SOFT_LEFT || key == KuixCanvas.KUIX_SOFT_RIGHT) {
            openMenu = null;
        }
    }

    private static String shortcut(Widget w, String key) {
        if (w.shortcuts != null && w.shortcuts.get(key) != null) {
            return (String) w.shortcuts.get(key);
        }
        for (Widget c = w.child; c != null; c = c.next) {
            String action = c.isVisible() ? shortcut(c, key) : null;
            if (action != null) {
                return action;
            }
        }
        return null;
    }

    private static TabFolder tabFolder(Widget w) {
        for (Widget c = w.child; c != null; c = c.next) {
            TabFolder t = !c.isVisible() ? null : c instanceof TabFolder ? (TabFolder) c : tabFolder(c);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    // STYLES

    /** Stand-in plumbing for Kuix.loadCss(): "selector, selector { name: value; }" rules. */
    public void loadStyles(String css) {
        int start = 0;
        for (int c; (c = css.indexOf("/*", start)) >= 0;) {
            int end = css.indexOf("*/", c);
            css = css.substring(0, c) + (end < 0 ? "" : css.substring(end + 2));
        }
        for (int open; (open = css.indexOf('{', start)) >= 0;) {
            int close = css.indexOf('}', open);
            if (close < 0) {
                break;
            }
            String selectors = css.substring(start, open) + ",";
            for (int i = 0, comma; (comma = selectors.indexOf(',', i)) >= 0; i = comma + 1) {
                String selector = selectors.substring(i, comma).trim().toLowerCase();
                Hashtable props = (Hashtable) rules.get(selector);
                if (props == null) {
                    rules.put(selector, props = new Hashtable());
                }
                parseProperties(css.substring(open + 1, close), props);
            }
            start = close + 1;
        }
    }

    static void parseProperties(String style, Hashtable into) {
        style += ";";
        for (int i = 0, semi; (semi = style.indexOf(';', i)) >= 0; i = semi + 1) {
            String pair = style.substring(i, semi);
            int colon = pair.indexOf(':');
            if (colon > 0) {
                into.put(pair.substring(0, colon).trim().toLowerCase(), pair.substring(colon + 1).trim());
            }
        }
    }

    /** A property from the widget's inline style, then its classes and tag; inherited from the parents. */
    private String style(Widget w, String name) {
        for (; w != null; w = w.parent) {
            String v = (String) w.authorStyle.get(name);
            for (int i = w.styleClasses == null ? -1 : w.styleClasses.length - 1; v == null && i >= 0; i--) {
                v = rule(w.tag + "." + w.styleClasses[i], name);
                v = v != null ? v : rule("." + w.styleClasses[i], name);
            }
            v = v != null ? v : rule(w.tag, name);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private String rule(String selector, String name) {
        Hashtable props = selector == null ? null : (Hashtable) rules.get(selector.toLowerCase());
        return props == null ? null : (String) props.get(name);
    }

    private Font font(Widget w) {
        String style = w == null ? null : style(w, "font-style");
        String size = w == null ? null : style(w, "font-size");
        int s = 0;
        if (style != null) {
            s |= style.indexOf("bold") >= 0 ? Font.STYLE_BOLD : 0;
            s |= style.indexOf("italic") >= 0 ? Font.STYLE_ITALIC : 0;
            s |= style.indexOf("underlined") >= 0 ? Font.STYLE_UNDERLINED : 0;
        }
        int z = "large".equals(size) ? Font.SIZE_LARGE : "small".equals(size) ? Font.SIZE_SMALL
                : "medium".equals(size) ? Font.SIZE_MEDIUM : TextWidget.defaultFontSize;
        return Font.getFont(Font.FACE_SYSTEM, s, z);
    }

    private int color(Widget w, String name, int otherwise) {
        String v = style(w, name);
        if (v == null) {
            return otherwise;
        }
        String[] names = { "black", "white", "red", "green", "blue", "gray" };
        int[] values = { 0, 0xFFFFFF, 0xFF0000, 0x008000, 0x0000FF, 0x808080 };
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(v)) {
                return values[i];
            }
        }
        try {
            return Integer.parseInt(v.startsWith("#") ? v.substring(1) : v.startsWith("0x") ? v.substring(2) : v, 16);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    // PAINTING

    /** The texts of the shown TextWidgets under w, joined by spaces. */
    static String textOf(Widget w) {
        StringBuffer sb = new StringBuffer();
        appendText(w, sb);
        return sb.toString().trim();
    }

    private static void appendText(Widget w, StringBuffer sb) {
        for (Widget c = w.child; c != null; c = c.next) {
            if (c.isVisible()) {
                if (c instanceof TextWidget) {
                    sb.append(((TextWidget) c).displayText()).append(' ');
                } else {
                    appendText(c, sb);
                }
            }
        }
    }

    /** Adds the text as lines wrapped to the current width, in src's font and colour. */
    void addText(Widget src, String text, Widget owner, Vector out) {
        Font f = font(src);
        int color = color(src, "color", 0);
        text += "\n";
        for (int i = 0, nl; (nl = text.indexOf('\n', i)) >= 0; i = nl + 1) {
            String p = text.substring(i, nl).trim();
            do {
                int n = fit(p, f, wrapWidth);
                out.addElement(new Line(p.substring(0, n), null, f, color, owner, f.stringWidth(p.substring(0, n)),
                        f.getHeight()));
                p = p.substring(n).trim();
            } while (p.length() > 0);
        }
    }

    private static int fit(String p, Font f, int max) {
        if (f.stringWidth(p) <= max) {
            return p.length();
        }
        int cut = 0;
        for (int i = p.indexOf(' '); i > 0 && f.substringWidth(p, 0, i) <= max; i = p.indexOf(' ', i + 1)) {
            cut = i;
        }
        if (cut > 0) {
            return cut;
        }
        int n = 1;
        while (n < p.length() && f.substringWidth(p, 0, n + 1) <= max) {
            n++;
        }
        return n;
    }

    void addPicture(Picture p, Widget owner, Vector out) {
        Image img = p.image;
        int fw = img == null ? 16 : p.frameWidth > 0 ? p.frameWidth : img.getWidth();
        int fh = img == null ? 16 : p.frameHeight > 0 ? p.frameHeight : img.getHeight();
        Line line = new Line(null, img, null, 0, owner, fw, fh);
        if (img != null && p.frameDuration > 0) {
            int cols = Math.max(1, img.getWidth() / fw);
            int frames = cols * Math.max(1, img.getHeight() / fh);
            int index = (int) (System.currentTimeMillis() / p.frameDuration % frames);
            line.sx = index % cols * fw;
            line.sy = index / cols * fh;
            animated = true;
        }
        out.addElement(line);
    }

    /** Stand-in plumbing: whether the last painting showed an animation. */
    public boolean isAnimated() {
        return animated;
    }

    /** Stand-in plumbing: paints the screen plainly; false when there is no screen yet. */
    public boolean paint(Graphics g, int w, int h) {
        // This stub flattens the screen's widgets into stacked lines and applies only font, colour
        // and the focus highlight, whereas Kuix positions each widget with its layout and has each
        // widget paint itself.
        Screen s = screen;
        if (s == null) {
            return false;
        }
        animated = false;
        wrapWidth = w - 4;
        int barH = font(null).getHeight() + 4;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);

        // title bar: one row
        Vector lines = new Vector();
        s.topBar.collect(this, lines, null);
        int topH = barH;
        for (int i = 0; i < lines.size(); i++) {
            topH = Math.max(topH, ((Line) lines.elementAt(i)).h + 4);
        }
        g.setColor(0xDDDDDD);
        g.fillRect(0, 0, w, topH);
        for (int i = 0, x = 2; i < lines.size(); i++) {
            Line l = (Line) lines.elementAt(i);
            l.paint(g, x, (topH - l.h) / 2);
            x += l.w + 4;
        }

        // body: one line after the other, scrolled to show the focus
        lines = new Vector();
        s.collect(this, lines, null);
        Widget focus = s.getFocusManager().getFocusedWidget();
        int viewH = h - topH - barH;
        int total = 0, focusTop = -1, focusBottom = 0;
        for (int i = 0; i < lines.size(); i++) {
            Line l = (Line) lines.elementAt(i);
            if (focus != null && l.owner == focus) {
                focusTop = focusTop < 0 ? total : focusTop;
                focusBottom = total + l.h;
            }
            total += l.h;
        }
        if (focus != paintedFocus && focusTop >= 0) {
            scrollY = Math.min(focusTop, Math.max(scrollY, focusBottom - viewH));
        }
        paintedFocus = focus;
        scrollY = Math.max(0, Math.min(scrollY, total - viewH));
        g.setClip(0, topH, w, viewH);
        paintLines(g, lines, focus, 0, topH - scrollY, w);
        g.setClip(0, 0, w, h);

        // soft-key menus
        g.setColor(0xDDDDDD);
        g.fillRect(0, h - barH, w, barH);
        paintMenuLabel(g, s.firstMenu, 2, h - barH + 2, Graphics.LEFT);
        paintMenuLabel(g, s.secondMenu, w - 2, h - barH + 2, Graphics.RIGHT);
        if (openMenu != null && openMenu.parent == s.bottomBar && openMenu.popup.child != null) {
            lines = new Vector();
            openMenu.popup.collect(this, lines, null);
            int boxW = 0, boxH = 4;
            for (int i = 0; i < lines.size(); i++) {
                boxW = Math.max(boxW, ((Line) lines.elementAt(i)).w + 8);
                boxH += ((Line) lines.elementAt(i)).h;
            }
            int x = openMenu == s.firstMenu ? 0 : w - boxW;
            box(g, x, h - barH - boxH, boxW, boxH, 0xFFFFFF);
            paintLines(g, lines, openMenu.popup.getFocusManager().getFocusedWidget(), x, h - barH - boxH + 2, boxW);
        }

        // popup boxes, the last on top
        for (Widget c = child; c != null; c = c.next) {
            if (c instanceof PopupBox) {
                paintPopup(g, (PopupBox) c, w, h, barH);
            }
        }
        return true;
    }

    private void paintLines(Graphics g, Vector lines, Widget focus, int x, int y, int w) {
        for (int i = 0; i < lines.size(); i++) {
            Line l = (Line) lines.elementAt(i);
            if (focus != null && l.owner == focus) {
                g.setColor(0xC8DCFF);
                g.fillRect(x, y, w, l.h);
            }
            l.paint(g, x + 2, y);
            y += l.h;
        }
    }

    private void paintMenuLabel(Graphics g, Menu m, int x, int y, int anchor) {
        if (m.isVisible() && m.child != null) {
            g.setFont(font(m.child));
            g.setColor(color(m.child, "color", 0));
            g.drawString(textOf(m), x, y, Graphics.TOP | anchor);
        }
    }

    private void paintPopup(Graphics g, PopupBox p, int w, int h, int barH) {
        wrapWidth = w - 16;
        Vector lines = new Vector();
        p.collect(this, lines, null);
        Widget focus = p.getFocusManager().getFocusedWidget();
        int contentH = 0, focusBottom = 0;
        for (int i = 0; i < lines.size(); i++) {
            Line l = (Line) lines.elementAt(i);
            contentH += l.h;
            focusBottom = focus != null && l.owner == focus ? contentH : focusBottom;
        }
        boolean buttons = false;
        for (int i = 0; p.buttonTexts != null && i < p.buttonTexts.length; i++) {
            buttons |= p.buttonTexts[i] != null;
        }
        int extraH = (p.progress >= 0 ? 8 : 0) + (buttons ? barH : 0);
        int boxH = Math.min(h - 8, contentH + extraH + 8);
        int y = (h - boxH) / 2, viewH = boxH - extraH - 8;
        box(g, 4, y, w - 8, boxH, color(p, "background-color", 0xFFFFF0));
        g.setClip(4, y + 4, w - 8, viewH);
        paintLines(g, lines, focus, 6, y + 4 - Math.max(0, focusBottom - viewH), w - 12);
        g.setClip(0, 0, w, h);
        y += 4 + viewH;
        if (p.progress >= 0) {
            g.setColor(0);
            g.drawRect(8, y + 1, w - 17, 5);
            g.fillRect(8, y + 1, (w - 17) * Math.min(100, p.progress) / 100, 5);
            y += 8;
        }
        g.setFont(font(null));
        g.setColor(0);
        for (int i = 0; buttons && i < p.buttonTexts.length; i++) {
            int keys = p.buttonKeys == null || i >= p.buttonKeys.length ? 0 : p.buttonKeys[i];
            if (p.buttonTexts[i] != null) {
                boolean left = (keys & KuixCanvas.KUIX_SOFT_LEFT) != 0;
                boolean right = !left && (keys & KuixCanvas.KUIX_SOFT_RIGHT) != 0;
                g.drawString(p.buttonTexts[i], left ? 8 : right ? w - 8 : w / 2, y + 2,
                        Graphics.TOP | (left ? Graphics.LEFT : right ? Graphics.RIGHT : Graphics.HCENTER));
            }
        }
    }

    private static void box(Graphics g, int x, int y, int w, int h, int background) {
        g.setColor(background);
        g.fillRect(x, y, w, h);
        g.setColor(0);
        g.drawRect(x, y, w - 1, h - 1);
    }
}

/** One painted line: a text or a picture (frame), owned by a focusable widget or none. */
final class Line {

    final String text;
    final Image image;
    final Font font;
    final int color, w, h;
    final Widget owner;
    int sx, sy;

    Line(String text, Image image, Font font, int color, Widget owner, int w, int h) {
        this.text = text;
        this.image = image;
        this.font = font;
        this.color = color;
        this.owner = owner;
        this.w = w;
        this.h = h;
    }

    void paint(Graphics g, int x, int y) {
        if (text != null) {
            g.setFont(font);
            g.setColor(color);
            g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        } else if (image != null) {
            g.drawRegion(image, sx, sy, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
