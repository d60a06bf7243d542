// Stands in for Kuix's (Kalmeo) org.kalmeo.kuix.layout.BorderLayoutData, written from the app's calls.
package org.kalmeo.kuix.layout;

public class BorderLayoutData implements LayoutData {

    public static final BorderLayoutData instanceCenter = new BorderLayoutData();
}
