// Stands in for Kuix's (Kalmeo) org.kalmeo.kuix.core.KuixMIDlet, written from the app's calls.
package org.kalmeo.kuix.core;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import org.kalmeo.kuix.widget.Desktop;
import org.kalmeo.util.frame.FrameHandler;
import org.kalmeo.util.worker.Worker;
import org.kalmeo.util.worker.WorkerTask;

/**
 * The first start shows the canvas with the initialisation message and image,
 * then, on the worker thread: initDesktopStyles(), initDesktopContent(desktop), onStart().
 * A later start shows the canvas again and calls onStart().
 */
public abstract class KuixMIDlet extends MIDlet {

    private static KuixMIDlet instance;

    private KuixCanvas canvas;

    public KuixMIDlet() {
        instance = this;
    }

    public static KuixMIDlet getDefault() {
        return instance;
    }

    public Display getDisplay() {
        return Display.getDisplay(this);
    }

    public String getInitializationMessage() {
        return null;
    }

    public String getInitializationImageFile() {
        return null;
    }

    public abstract void initDesktopStyles();

    public abstract void initDesktopContent(Desktop desktop);

    protected void onStart() {
    }

    protected void onDestroy() {
    }

    protected void startApp() throws MIDletStateChangeException {
        if (canvas != null) {
            getDisplay().setCurrent(canvas);
            onStart();
            return;
        }
        canvas = new KuixCanvas(getInitializationMessage(), getInitializationImageFile());
        Kuix.canvas = canvas;
        Kuix.frameHandler = new FrameHandler();
        getDisplay().setCurrent(canvas);
        Worker.instance.pushTask(new WorkerTask() {
            public boolean run() {
                Kuix.initialized = true;
                initDesktopStyles();
                initDesktopContent(canvas.getDesktop());
                onStart();
                return true;
            }
        });
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        onDestroy();
    }

    public void destroyImpl() {
        destroyApp(false);
        notifyDestroyed();
    }
}
