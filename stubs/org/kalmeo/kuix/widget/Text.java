// Stands in for Kuix's (Kalmeo) org.kalmeo.kuix.widget.Text, written from the app's calls.
package org.kalmeo.kuix.widget;

public class Text extends TextWidget {

    public Text() {
        this("text");
    }

    public Text(String tag) {
        super(tag);
    }
}
