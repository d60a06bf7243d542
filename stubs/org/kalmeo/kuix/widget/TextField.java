// Stands in for Kuix's (Kalmeo) org.kalmeo.kuix.widget.TextField, written from the app's calls.
package org.kalmeo.kuix.widget;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.core.KuixCanvas;
import org.kalmeo.kuix.core.KuixMIDlet;
import org.kalmeo.util.worker.Worker;
import org.kalmeo.util.worker.WorkerTask;

/**
 * Text entry: typed characters are appended and the delete key removes the
 * last one; FIRE opens the phone's own editor (a TextBox). Each change by the
 * user fires the change action.
 */
public class TextField extends TextWidget {

    private static final int PASSWORD = 0x10000, PHONENUMBER = 3;

    private int constraints;
    private int maxSize;
    private boolean enabled = true;
    private String onChange;

    public TextField() {
        super("textfield");
    }

    public void setConstraints(int constraints) {
        this.constraints = constraints;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        changed();
    }

    public void setOnChange(String onChange) {
        this.onChange = onChange;
    }

    public boolean isFocusable() {
        return enabled;
    }

    String displayText() {
        String s = super.displayText();
        if ((constraints & PASSWORD) != 0) {
            char[] stars = new char[s.length()];
            for (int i = 0; i < stars.length; i++) {
                stars[i] = '*';
            }
            s = new String(stars);
        }
        return "[" + s + "]";
    }

    boolean processKeyEvent(int key, char c) {
        String s = getText() == null ? "" : getText();
        if (key == KuixCanvas.KUIX_FIRE) {
            edit(s);
        } else if (key == KuixCanvas.KUIX_DELETE) {
            if (s.length() > 0) {
                userChange(s.substring(0, s.length() - 1));
            }
        } else if (c >= ' ' && ((constraints & 0xFFFF) != PHONENUMBER || "0123456789+*#".indexOf(c) >= 0)) {
            if (maxSize <= 0 || s.length() < maxSize) {
                userChange(s + c);
            }
        } else {
            return false;
        }
        return true;
    }

    private void userChange(String s) {
        setText(s);
        fire(onChange);
    }

    private void edit(String s) {
        final Display display = KuixMIDlet.getDefault().getDisplay();
        final TextBox box;
        try {
            box = new TextBox(null, s, maxSize > 0 ? maxSize : 256, constraints);
        } catch (IllegalArgumentException e) {
            return;
        }
        final Command ok = new Command("OK", Command.OK, 1);
        box.addCommand(ok);
        box.addCommand(new Command("Cancel", Command.CANCEL, 2));
        box.setCommandListener(new CommandListener() {
            public void commandAction(Command command, Displayable d) {
                display.setCurrent(Kuix.getCanvas());
                if (command == ok) {
                    Worker.instance.pushTask(new WorkerTask() {
                        public boolean run() {
                            userChange(box.getString());
                            return true;
                        }
                    });
                }
            }
        });
        display.setCurrent(box);
    }
}
