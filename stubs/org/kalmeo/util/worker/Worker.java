// Stands in for Kuix's (Kalmeo) org.kalmeo.util.worker.Worker, written from the app's calls.
package org.kalmeo.util.worker;

import java.util.Vector;

/** One serial thread that runs the pushed tasks in order; the UI's key events run on it too. */
public class Worker implements Runnable {

    public static final Worker instance = new Worker();

    private final Vector tasks = new Vector();
    private Thread thread;

    public synchronized void pushTask(WorkerTask task) {
        tasks.addElement(task);
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
        notify();
    }

    public void run() {
        while (true) {
            WorkerTask task;
            synchronized (this) {
                while (tasks.isEmpty()) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // keep serving
                    }
                }
                task = (WorkerTask) tasks.elementAt(0);
                tasks.removeElementAt(0);
            }
            try {
                if (!task.run()) {
                    pushTask(task);
                    Thread.yield();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
