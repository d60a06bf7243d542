// Stands in for Kuix's (Kalmeo) org.kalmeo.kuix.widget.PopupBox, written from the app's calls.
package org.kalmeo.kuix.widget;

import java.util.Timer;
import java.util.TimerTask;

import org.kalmeo.kuix.core.KuixCanvas;
import org.kalmeo.kuix.core.focus.FocusManager;
import org.kalmeo.util.worker.Worker;
import org.kalmeo.util.worker.WorkerTask;

/**
 * A box above the screen that takes all keys while it is the top one. A button
 * whose key mask matches the key closes the box, then fires its action; other
 * keys move the focus in the content or go to the focused widget. After
 * `duration` ms the box closes itself. Closing fires the close action.
 */
public class PopupBox extends Widget {

    private static Timer timer;

    protected int duration = -1;
    int progress = -1;
    String[] buttonTexts, buttonActions;
    int[] buttonKeys;
    private String onAction;
    private TimerTask closer;
    private final FocusManager focusManager = new FocusManager(this);

    public PopupBox() {
        super("popupbox");
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /** A widget, or a text shown as a styled TextArea. */
    public void setContent(Object content) {
        removeAll();
        if (content instanceof Widget) {
            add((Widget) content);
        } else if (content != null) {
            TextArea text = new TextArea();
            text.setStyled(true);
            text.setText(content.toString());
            add(text);
        }
    }

    /** 0-100, or -1 for none. */
    public void setProgress(int progress) {
        this.progress = progress;
        changed();
    }

    public void setButtons(String[] texts, int[] keyMasks, String[] actions) {
        buttonTexts = texts;
        buttonKeys = keyMasks;
        buttonActions = actions;
        changed();
    }

    /** The close action. */
    public void setOnAction(String onAction) {
        this.onAction = onAction;
    }

    public FocusManager getFocusManager() {
        return focusManager;
    }

    public boolean processActionEvent() {
        if (onAction == null) {
            return false;
        }
        fire(onAction);
        return true;
    }

    protected void cleanUp() {
        if (closer != null) {
            closer.cancel();
            closer = null;
        }
    }

    protected void onRemoved(Widget parent) {
        cleanUp();
        processActionEvent();
    }

    /** Called once the box is on the desktop. */
    void start() {
        focusManager.focusFirst();
        if (duration > 0) {
            closer = new TimerTask() {
                public void run() {
                    Worker.instance.pushTask(new WorkerTask() {
                        public boolean run() {
                            remove();
                            return true;
                        }
                    });
                }
            };
            synchronized (PopupBox.class) {
                if (timer == null) {
                    timer = new Timer();
                }
                timer.schedule(closer, duration);
            }
        }
    }

    void processKey(int key, char c) {
        for (int i = 0; buttonKeys != null && i < buttonKeys.length; i++) {
            if ((buttonKeys[i] & key) != 0) {
                remove();
                fire(buttonActions == null ? null : buttonActions[i]);
                return;
            }
        }
        Widget focused = focusManager.getFocusedWidget();
        if (focused != null && focused.processKeyEvent(key, c)) {
            return;
        }
        if (key == KuixCanvas.KUIX_UP || key == KuixCanvas.KUIX_DOWN) {
            focusManager.moveFocus(key == KuixCanvas.KUIX_DOWN);
        }
    }
}
