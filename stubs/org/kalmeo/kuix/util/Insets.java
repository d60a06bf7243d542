// Stands in for Kuix's (Kalmeo) org.kalmeo.kuix.util.Insets, written from the app's calls.
package org.kalmeo.kuix.util;

public class Insets {

    public final int top, right, bottom, left;

    public Insets(int top, int right, int bottom, int left) {
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.left = left;
    }
}
