// Stands in for Kuix's (Kalmeo) KuixCanvas (Kuix.getCanvas()), written from the app's calls.
package org.kalmeo.kuix.core;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.kalmeo.kuix.widget.Desktop;
import org.kalmeo.util.worker.Worker;
import org.kalmeo.util.worker.WorkerTask;

/**
 * A full-screen MIDP canvas: paints the desktop plainly and hands keys, turned
 * into Kuix key bits, to the desktop on the worker thread. Event kinds:
 * 10 pressed, 11 released, 12 repeated (sent once per hold).
 */
public class KuixCanvas extends Canvas {

    public static final int KUIX_UP = 1, KUIX_DOWN = 2, KUIX_LEFT = 4, KUIX_RIGHT = 8, KUIX_FIRE = 16,
            KUIX_SOFT_LEFT = 32, KUIX_SOFT_RIGHT = 64, KUIX_DELETE = 128,
            KUIX_1 = 1 << 10, KUIX_0 = 1 << 19, KUIX_POUND = 1 << 20, KUIX_STAR = 1 << 21;

    private final Desktop desktop = new Desktop();
    private final String splashText;
    private Image splashImage;
    private Date lastKeyActivity = new Date();
    private int repeatedKey;
    private final Timer animation = new Timer();
    private TimerTask frame;

    KuixCanvas(String splashText, String splashImageFile) {
        setFullScreenMode(true);
        this.splashText = splashText;
        try {
            splashImage = splashImageFile == null ? null : Image.createImage(splashImageFile);
        } catch (Exception e) {
            splashImage = null;
        }
    }

    public Desktop getDesktop() {
        return desktop;
    }

    public void revalidateAsSoonAsPossible() {
        repaintNextFrame();
    }

    /** MicroEmulator's repaint can throw (its event queue races with its painter): then again shortly. */
    public void repaintNextFrame() {
        try {
            repaint();
        } catch (RuntimeException e) {
            animate(true);
        }
    }

    /** "nokia", "sonyericsson" or "generic", from microedition.platform. */
    public String getPlatformName() {
        String p = System.getProperty("microedition.platform");
        p = p == null ? "" : p.toLowerCase();
        if (p.indexOf("nokia") >= 0) {
            return "nokia";
        }
        if (p.indexOf("sonyericsson") >= 0) {
            return "sonyericsson";
        }
        return "generic";
    }

    /** The same Date instance until the next key event. */
    public Date getLastKeyActivity() {
        return lastKeyActivity;
    }

    public void processKuixKeyEvent(byte type, int kuixKey) {
        lastKeyActivity = new Date();
        char c = 0;
        if (kuixKey >= KUIX_1 && kuixKey <= KUIX_0) {
            c = kuixKey == KUIX_0 ? '0' : (char) ('1' + log2(kuixKey / KUIX_1));
        } else if (kuixKey == KUIX_POUND || kuixKey == KUIX_STAR) {
            c = kuixKey == KUIX_POUND ? '#' : '*';
        }
        desktop.processKey(type, kuixKey, c);
    }

    protected void keyPressed(int keyCode) {
        repeatedKey = 0;
        post((byte) 10, keyCode);
    }

    protected void keyReleased(int keyCode) {
        repeatedKey = 0;
        post((byte) 11, keyCode);
    }

    protected void keyRepeated(int keyCode) {
        if (repeatedKey != keyCode) {
            repeatedKey = keyCode;
            post((byte) 12, keyCode);
        }
    }

    private void post(final byte type, final int keyCode) {
        lastKeyActivity = new Date();
        final int key = toKuixKey(keyCode);
        Worker.instance.pushTask(new WorkerTask() {
            public boolean run() {
                desktop.processKey(type, key, keyCode >= 32 ? (char) keyCode : 0);
                return true;
            }
        });
    }

    private int toKuixKey(int keyCode) {
        if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
            return KUIX_1 << (keyCode - KEY_NUM1);
        }
        switch (keyCode) {
        case KEY_NUM0: return KUIX_0;
        case KEY_POUND: return KUIX_POUND;
        case KEY_STAR: return KUIX_STAR;
        case -6: return KUIX_SOFT_LEFT;
        case -7: return KUIX_SOFT_RIGHT;
        case -8: case 8: return KUIX_DELETE;
        }
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            // not a key of this device
        }
        switch (action) {
        case UP: return KUIX_UP;
        case DOWN: return KUIX_DOWN;
        case LEFT: return KUIX_LEFT;
        case RIGHT: return KUIX_RIGHT;
        case FIRE: return KUIX_FIRE;
        }
        return 0;
    }

    private static int log2(int v) {
        int n = 0;
        while (v > 1) {
            v >>= 1;
            n++;
        }
        return n;
    }

    protected void paint(Graphics g) {
        int w = getWidth(), h = getHeight();
        try {
            if (desktop.paint(g, w, h)) {
                animate(desktop.isAnimated());
                return;
            }
        } catch (RuntimeException e) {
            // the tree changed under the painter: paint again shortly
            animate(true);
            return;
        }
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        int y = h / 3;
        if (splashImage != null) {
            g.drawImage(splashImage, w / 2, y, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if (splashText != null) {
            g.setColor(0);
            g.setFont(Font.getDefaultFont());
            g.drawString(splashText, w / 2, y + 4, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /** Repaints shortly, while an animated picture is shown or after a failed painting. */
    private synchronized void animate(boolean again) {
        if (again && frame == null) {
            frame = new TimerTask() {
                public void run() {
                    synchronized (KuixCanvas.this) {
                        frame = null;
                    }
                    repaintNextFrame();
                }
            };
            animation.schedule(frame, 200);
        }
    }
}
