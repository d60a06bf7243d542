// Stands in for Kuix's (Kalmeo) org.kalmeo.kuix.widget.TextWidget, written from the app's calls.
package org.kalmeo.kuix.widget;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public class TextWidget extends FocusableWidget {

    static int defaultFontSize = Font.SIZE_MEDIUM;

    String text;

    public TextWidget(String tag) {
        super(tag);
    }

    public static void setDefaultFontSize(int size) {
        defaultFontSize = size;
    }

    public TextWidget setText(String text) {
        this.text = text;
        changed();
        return this;
    }

    public String getText() {
        return text;
    }

    public boolean isFocusable() {
        return false;
    }

    /** The text as painted. */
    String displayText() {
        return text == null ? "" : text;
    }

    void collect(Desktop d, Vector out, Widget owner) {
        d.addText(this, displayText(), owner == null && isFocusable() ? this : owner, out);
    }
}
