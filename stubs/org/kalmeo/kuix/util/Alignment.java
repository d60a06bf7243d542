// Stands in for Kuix's (Kalmeo) org.kalmeo.kuix.util.Alignment, written from the app's calls.
package org.kalmeo.kuix.util;

public class Alignment {

    public static final Alignment FILL = new Alignment();
}
