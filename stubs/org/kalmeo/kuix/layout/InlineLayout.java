// Stands in for Kuix's (Kalmeo) org.kalmeo.kuix.layout.InlineLayout, written from the app's calls.
package org.kalmeo.kuix.layout;

import org.kalmeo.kuix.util.Alignment;

public class InlineLayout implements Layout {

    public final boolean horizontal;
    public final Alignment alignment;

    public InlineLayout(boolean horizontal, Alignment alignment) {
        this.horizontal = horizontal;
        this.alignment = alignment;
    }
}
