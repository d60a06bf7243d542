/*
 * Lazily created singleton that, on construction, registers an NDEF tag listener when the
 * contactless API class can be loaded. Each UID it reports is passed to handleTagDetection through
 * the worker queue. startMyMaxThread adds a second source: an endless loop that opens a
 * MyMaxServer every 2 seconds, waits for a connection and handles the UID it reads. Detection is
 * event-driven, so requiresSearch is false and searchForTags does nothing.
 */
package se.jalrizo.mobile.tag;

import java.io.IOException;

import javax.microedition.contactless.DiscoveryManager;
import javax.microedition.contactless.TargetListener;
import javax.microedition.contactless.TargetProperties;
import javax.microedition.contactless.TargetType;

import org.kalmeo.util.worker.Worker;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.tag.mymax.MyMaxServer;
import se.jalrizo.mobile.ui.TmWorkerTask;

public class NfcHandler extends TagHandler {

	// Singleton
	static NfcHandler onlyInstance;

	/**
	 * The first call builds the instance, and with it the listener; later calls return that same
	 * instance.
	 */
	public static NfcHandler get() {
		if (onlyInstance == null)
			onlyInstance = new NfcHandler();
		return onlyInstance;
	}
	
	static public boolean isNfcPresent() {
		EventLog.add("Checking NFC-presence...");
		try {
			// Loading the class by name probes for the optional API, and either failure counts as
			// absent.
			Class.forName("javax.microedition.contactless.DiscoveryManager");
			return true;
		} catch (NoClassDefFoundError e) {
			return false;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}
	
	private NfcHandler() {
		if (isNfcPresent()) {
			startListener();
		}
		
	}
	
	private void startListener() {
		EventLog.add("Starting NFC listener...");
		try {
			DiscoveryManager.getInstance().addTargetListener(new TargetListener() {
				
				public void targetDetected(TargetProperties[] properties) {
					// Only the first target's UID is used; the queued task reads the field when it
					// runs, not a copy of it.
					lastDetectedUid = properties[0].getUid();
					EventLog.add("Tag detected:"+lastDetectedUid);
					Worker.instance.pushTask(new TmWorkerTask() {
						public boolean runProtected() {
							handleTagDetection(lastDetectedUid);
							return true;
						}
					});
				}
			}, TargetType.NDEF_TAG);
			EventLog.add("Started NFC listener!");
		} catch (java.lang.IllegalStateException e) {
			// NFC not available
		} catch (Throwable t) {
			// NFC not available
		}
	}
	
	public void startMyMaxThread() {
		Thread t = (new Thread(new Runnable() {
			public void run() {
				// The loop never exits; each pass waits 2 seconds, then uses a fresh server.
				while (true) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException E) {
						// It's ok.
					}
					MyMaxServer handler = new MyMaxServer();
					EventLog.add("Setting up server.");
					try {
						if (handler.StartAndListen()) {
							EventLog.add("Accepted connection.");
							String UID = handler.connectAndGetUID();
							EventLog.add("UID = " + UID);
							// Unlike the NFC listener, this calls handleTagDetection directly on
							// the server thread.
							NfcHandler.this.handleTagDetection(UID);							
						} else {
							EventLog.add("Failed setting up server.");
						}
					} catch (IOException e) {
						EventLog.addError("Failed to handle connection.", e);
					}
				}
			}
		}));
		t.start();
	}

	public boolean requiresSearch() {
		return false;
	}

	public void searchForTags() {
	}

	protected String getPresenceVerificationMethod() {
		return "RFID";
	}
	
}
