// Stands in for Kuix's (Kalmeo) org.kalmeo.kuix.widget.List, written from the app's calls.
package org.kalmeo.kuix.widget;

/** A column of ListItems; the focus moves through them with UP and DOWN. */
public class List extends Widget {

    public List() {
        super("list");
    }
}
