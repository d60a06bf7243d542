// Stands in for Kuix's (Kalmeo) org.kalmeo.util.worker.WorkerTask, written from the app's calls.
package org.kalmeo.util.worker;

public interface WorkerTask {

    /** Returns true when the task is done, false to have it run again later. */
    boolean run();
}
