// Stands in for Kuix's (Kalmeo) org.kalmeo.util.frame.Frame, written from the app's calls.
package org.kalmeo.util.frame;

public interface Frame {

    void onAdded();

    void onRemoved();

    /** Returns false when the message is handled, true to pass it on to the frame below. */
    boolean onMessage(Object identifier, Object[] arguments);
}
