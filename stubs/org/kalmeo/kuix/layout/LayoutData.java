// Stands in for Kuix's (Kalmeo) org.kalmeo.kuix.layout.LayoutData, written from the app's calls.
package org.kalmeo.kuix.layout;

public interface LayoutData {
}
