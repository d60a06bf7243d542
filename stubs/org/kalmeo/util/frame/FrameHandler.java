// Stands in for Kuix's (Kalmeo) org.kalmeo.util.frame.FrameHandler, written from the app's calls.
package org.kalmeo.util.frame;

import java.util.Vector;

/** A stack of frames; messages go from the top frame down until one handles them. */
public class FrameHandler {

    private final Vector frames = new Vector();

    public void pushFrame(Frame frame) {
        frames.removeElement(frame);
        frames.addElement(frame);
        frame.onAdded();
    }

    public void removeFrame(Frame frame) {
        if (frames.removeElement(frame)) {
            frame.onRemoved();
        }
    }

    public Frame getTopFrame() {
        synchronized (frames) {
            return frames.isEmpty() ? null : (Frame) frames.lastElement();
        }
    }

    /** Returns true when a frame handled the message. */
    public boolean processMessage(Object identifier, Object[] arguments) {
        Frame[] stack;
        synchronized (frames) {
            stack = new Frame[frames.size()];
            frames.copyInto(stack);
        }
        for (int i = stack.length - 1; i >= 0; i--) {
            if (!stack[i].onMessage(identifier, arguments)) {
                return true;
            }
        }
        return false;
    }
}
