// Stands in for Kuix's (Kalmeo) org.kalmeo.kuix.layout.Layout, written from the app's calls.
// The stand-in paints plainly and does not lay out; layouts are only kept.
package org.kalmeo.kuix.layout;

public interface Layout {
}
