/*
 * Lets the test harness drive the app from outside its class loader. Each public method wraps its
 * work in a WorkerTask and blocks the caller until the worker has run it, so key events, typed
 * text and actions take effect one after another in call order. screen() paints the Kuix desktop
 * into a Graphics that records only the strings drawn. Strings on the same y join with two spaces,
 * and each new y starts a new line.
 */
package se.jalrizo.mobile;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.kalmeo.kuix.core.Kuix;
import org.kalmeo.kuix.util.Method;
import org.kalmeo.util.worker.Worker;
import org.kalmeo.util.worker.WorkerTask;

/**
 * Runs inside the MIDlet's class loader (see {@link Phone}): does its work on
 * the Kuix worker thread, like the in-app test classes, and waits for it.
 */
public final class PhoneProbe {

    private PhoneProbe() {
    }

    /** Runs the task on the worker, then waits until the tasks it pushed have run too. */
    private static void onWorker(WorkerTask task) {
        // A one-element array, so the anonymous task can set the flag; the same object serves as
        // the monitor.
        final boolean[] done = new boolean[1];
        // Both pushes happen while this thread holds done. The marker task therefore cannot notify
        // before the caller is in wait(), which releases the monitor.
        synchronized (done) {
            Worker.instance.pushTask(task);
            // This relies on the worker running tasks in the order they are pushed, so the flag is
            // set only after the real task.
            Worker.instance.pushTask(new WorkerTask() {
                public boolean run() {
                    synchronized (done) {
                        done[0] = true;
                        done.notifyAll();
                    }
                    return true;
                }
            });
            try {
                // Bounded at 20 s, the same as Phone.T, so a stuck worker fails the test instead
                // of hanging it.
                done.wait(20000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Still false after the wait means an earlier task is holding the worker.
            if (!done[0]) {
                throw new RuntimeException("the worker is busy");
            }
        }
    }

    public static void action(final String action) {
        onWorker(new WorkerTask() {
            public boolean run() {
                Kuix.callActionMethod(new Method(action));
                return true;
            }
        });
    }

    public static void key(final Integer kind, final Integer key) {
        onWorker(new WorkerTask() {
            public boolean run() {
                // The arguments arrive boxed from the harness side; byteValue narrows kind 10, 11
                // or 12 to the byte the canvas takes.
                Kuix.getCanvas().processKuixKeyEvent(kind.byteValue(), key.intValue());
                return true;
            }
        });
    }

    public static void type(final String text) {
        onWorker(new WorkerTask() {
            public boolean run() {
                for (int i = 0; i < text.length(); i++) {
                    char c = text.charAt(i);
                    // Digits map to the same key bits as Phone.longPress, for example '1' to 1 <<
                    // 10, '5' to 1 << 14 and '0' to 1 << 19. Any other character sends key 0 with
                    // only the character.
                    int key = c == '0' ? 1 << 19 : c >= '1' && c <= '9' ? 1 << (10 + c - '1') : 0;
                    Kuix.getCanvas().getDesktop().processKey((byte) 10, key, c);
                }
                return true;
            }
        });
    }

    /** What the Kuix painter draws, on a tall and wide canvas so nothing is cut or wrapped. */
    public static String screen() {
        final StringBuffer sb = new StringBuffer();
        onWorker(new WorkerTask() {
            public boolean run() {
                // Before a canvas exists the result is empty, which Phone.restart treats as no
                // page yet, since it has no newline.
                if (Kuix.getCanvas() != null) {
                    Kuix.getCanvas().getDesktop().paint(new Graphics() {
                        private int lastY = -1;

                        public void drawString(String s, int x, int y, int anchor) {
                            // For strings drawn at y 10, 10 and 30 this gives "a  b\nc"; the first
                            // string gets no leading separator.
                            sb.append(y == lastY ? "  " : sb.length() > 0 ? "\n" : "").append(s);
                            lastY = y;
                        }

                        public void setColor(int rgb) {
                        }

                        public void setFont(Font font) {
                        }

                        public void setClip(int x, int y, int w, int h) {
                        }

                        public void fillRect(int x, int y, int w, int h) {
                        }

                        public void drawRect(int x, int y, int w, int h) {
                        }

                        public void drawImage(Image img, int x, int y, int anchor) {
                        }

                        public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int a) {
                        }
                    }, 2000, 100000);
                }
                return true;
            }
        });
        return sb.toString();
    }
}
