/*
 * Wraps a worker task so that any Exception or Error thrown by runProtected is logged and the
 * event log page is shown; a failed run returns true.
 */
package se.jalrizo.mobile.ui;

import org.kalmeo.util.worker.WorkerTask;

import se.jalrizo.mobile.EventLog;

public abstract class TmWorkerTask implements WorkerTask {

	public boolean run() {
		try {
			return runProtected();
		}
		catch (Exception ex) {
			EventLog.addError(ex.getMessage(), ex);
			EventLogPage.get().show();
		}
		catch (Error error) {
			EventLog.addError(error.getMessage(), error);
			EventLogPage.get().show();
		}
		return true;
	}
	
	public abstract boolean runProtected();

}
