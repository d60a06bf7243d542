/*
 * Runs a general Bluetooth inquiry and accepts the first discovered device whose address has the
 * tag prefix. When one is found, it stops the inquiry and the timeout timer, hands the address to
 * handleTagDetection on a new thread, then reads the device name to record the battery status. If
 * the 15-second timer fires first, it cancels the inquiry and, through the worker queue, alerts
 * when no tag was accepted. lastFoundDevice is shared by the listener callbacks and the timer
 * task. It is reset at the start of each search and serves as the found-a-tag flag.
 */
package se.jalrizo.mobile.tag;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

import org.kalmeo.util.worker.Worker;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.VisitHandler;
import se.jalrizo.mobile.ui.Texts;
import se.jalrizo.mobile.ui.TmAlerts;
import se.jalrizo.mobile.ui.TmWorkerTask;

/**
 * Searches for STT BT tags. The tags are recognized by the Bluetooth address
 * prefix 00A096; a friendly name starting with "l" signals a low tag battery.
 */
public class BtTagSearcher extends TagHandler implements DiscoveryListener {

	DiscoveryAgent agent;
	String lastFoundDevice;
	private Timer searchTimer;

	public void searchForTags() {
		EventLog.add("Starting Bluetooth search...");
		// Clearing this lets deviceDiscovered accept a new tag and lets the timeout task tell
		// whether anything matched.
		lastFoundDevice = null;
		try {
			LocalDevice locDev = LocalDevice.getLocalDevice();
			agent = locDev.getDiscoveryAgent();
			agent.startInquiry(DiscoveryAgent.GIAC, this);
		} catch (BluetoothStateException e) {
			EventLog.addError("Failed get local device.", e);
			// Returning here skips scheduling the timer, so no timeout alert is shown for a search
			// that never started.
			return;
		}
		searchTimer = new Timer();
		TimerTask searchTask = new TimerTask() {
			public void run() {
				agent.cancelInquiry(BtTagSearcher.this);
				EventLog.add("Aborted search.");
				// The alert is queued on the worker instead of being shown from the timer thread.
				Worker.instance.pushTask(new TmWorkerTask() {
					public boolean runProtected() {
						if (lastFoundDevice == null) {
							TmAlerts.alert(Texts.ALERT_NO_TAGS_FOUND, 10000);
							EventLog
									.add("Didn't find any Bluetooth Presence Devices.");
						}
						return true;
					}
				});
			}
		};
		// 15 * 1000 ms is 15 seconds; a match in deviceDiscovered cancels this timer before it
		// runs.
		searchTimer.schedule(searchTask, 15 * 1000);
	}

	public void deviceDiscovered(final RemoteDevice btDevice, DeviceClass cod) {
		// After a tag has been accepted, further discoveries from the same inquiry are ignored.
		if (lastFoundDevice != null) {
			return;
		}
		EventLog.add("Device discovered: "
				+ btDevice.getBluetoothAddress());
		final String btAddress = btDevice.getBluetoothAddress();

		// Non-matching devices are only logged, and the inquiry keeps running until a match or the
		// timeout.
		if (btAddress.startsWith("00A096")) {
			agent.cancelInquiry(this);
			searchTimer.cancel();
			lastFoundDevice = btAddress;
			(new Thread(new Runnable() {
				public void run() {
					// Detection is handled before the name query, so the popup does not wait on
					// the remote device.
					BtTagSearcher.this.handleTagDetection(btAddress);
					try {
						EventLog.add("Querying BtTag-Status...");
						// Passing true asks the remote device for its name; an IOException is
						// logged and no battery status is stored.
						String deviceName = btDevice.getFriendlyName(true);
						String status = "Normal";
						// A name starting with lowercase "l" gives status "Low", and any other
						// name gives "Normal".
						if (deviceName.startsWith("l")) {
							TmAlerts.alertOnTop(Texts.ALERT_LOW_TAG_BATTERY);
							status = "Low";
						}
						EventLog.add("BtTag-Status: "
								+ status);
						VisitHandler.get().putBtTagBatteryStatus(btAddress,
								status);
					} catch (IOException e) {
						EventLog.addError(
								"Failed getting battery status.", e);
					}
				}
			})).start();

		}
	}

	public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
		// Not needed
	}

	public void serviceSearchCompleted(int transID, int respCode) {
		// Not needed
	}

	public void inquiryCompleted(int discType) {
		// Not needed
	}

	/**
	 * Relies on searchForTags having got past startInquiry, since agent and searchTimer are
	 * assigned only there.
	 */
	public void cancel() {
		agent.cancelInquiry(this);
		searchTimer.cancel();
	}

	public boolean requiresSearch() {
		return true;
	}

	protected String getPresenceVerificationMethod() {
		return "STT-BT-TAG";
	}

}
