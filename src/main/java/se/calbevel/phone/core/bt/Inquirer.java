package se.calbevel.phone.core.bt;

import java.io.IOException;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

import se.calbevel.phone.core.util.FileLogger;

/**
 * Runs its own thread that waits for search requests and runs one GIAC inquiry per request,
 * reporting results and errors through InquirerListener.
 */
public class Inquirer implements Runnable, DiscoveryListener
{

	private DiscoveryAgent discoveryAgent;
	private InquirerListener listener;
	private boolean stopped;
	private boolean searchRequested;
	private int searchState = 0;

	private int inquiryResult; //store the response code when receiving
	//the inquiryCompleted callback

	private Thread thread;
	/**
	 * Cleared at the start of each search, so a device is reported at most once per search.
	 */
	private Vector foundDevices = new Vector();

	// Searched for nearby BT devices also for they friendly names if set.

	public boolean findNames = false;

	/**
	 * Inquirer is an asynchronous inquiry thread.
	 *
	 * @param li The bluetooth event listener (callback)
	 * @param searchOnInit It true, then search device on init
	 * @param findFriendlyNames If you want to find friendly device names
	 */
	public Inquirer(InquirerListener li, boolean searchOnInit, boolean findFriendlyNames)
	{
		listener = li;
		searchRequested = searchOnInit;
		findNames = findFriendlyNames;
		// The thread starts inside the constructor, so listener callbacks can arrive before the
		// constructor has returned.
		thread = new Thread(this);
		thread.start();
	}

	public void run()
	{
		boolean bluetoothInitialised = false;
		try
		{
			discoveryAgent = LocalDevice.getLocalDevice().getDiscoveryAgent();
			bluetoothInitialised = true;
		}
		catch (Exception e)
		{
			listener.handleInquiryError("Can't initialize bluetooth: ");
			System.err.println("Can't initialize bluetooth: " + e);
		}
		// Called on both success and failure; on failure the error callback comes first and no
		// search is ever run.
		listener.handleBluetoothInitialised(bluetoothInitialised);
		if (bluetoothInitialised == false)
		{
			return;
		}
		inquiryLoop();
	}

	/**
	 * Holds the monitor for the whole loop except while inside wait(), so requestSearch and
	 * inquiryCompleted only get the lock while this thread waits.
	 */
	private synchronized void inquiryLoop()
	{
		// inquiry loop, ends when stopped
		while (stopped == false)
		{
			searchState = 0;
			try
			{
				// The flag is checked before waiting, so a request set earlier (searchOnInit, or a
				// call made before this point) is not lost.
				if (searchRequested == false)
				{
					wait();
				}
				searchRequested = false;
			}
			catch (InterruptedException ie)
			{
				listener.handleInquiryError(
					"inquiryThread() unexpected interruption: " + ie.toString());
				return;
			}
			if (stopped == true)
			{
				return;
			}
			// searchDevices returns false only when the loop must end.
			if (searchDevices() == false)
			{
				break;
			}
		}
	}

	/**
	 * Request to start a new asynchronous search cycle.
	 */
	public void requestSearch()
	{
		FileLogger.logMsg("*** requestSearch", FileLogger.AREA_BT, FileLogger.DETAILED);
		listener.handleStartInquiry();
		synchronized (this)
		{
			searchRequested = true;
			notify();
		}
	}

	// Start actual device search

	private boolean searchDevices()
	{
		searchState = 1;
		foundDevices.removeAllElements();
		try
		{
			discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);
		}
		catch (BluetoothStateException bse)
		{
			listener.handleInquiryError(
				"searchDevices() can't start device search: " + bse.toString());
			// Returning true keeps the loop alive, so a later requestSearch can try again.
			return true;
		}
		try
		{
			// searchState stays 1 until inquiryCompleted sets 2; a notify from requestSearch alone
			// does not end this wait.
			while (searchState == 1)
			{
				wait();
			}
		}
		catch (InterruptedException ie)
		{
			listener.handleInquiryError(
				"searchDevices() unexpected interruption: " + ie.toString());
			return false;
		}
		if (stopped == true)
		{
			return false;
		}
		switch (inquiryResult)
		{
			case DiscoveryListener.INQUIRY_COMPLETED:
				break;
			// No break: after the error is reported, found devices are also cleared as for a
			// terminated inquiry.
			case DiscoveryListener.INQUIRY_ERROR:
				listener.handleInquiryError("Device discovery error");
			case DiscoveryListener.INQUIRY_TERMINATED:
				foundDevices.removeAllElements();
				break;
			default:
				synchronized (this)
				{
					stopped = true;
					notify();
				}
				try
				{
					thread.join();
				}
				catch (InterruptedException ex)
				{
				}
				return false;
		}
		FileLogger.logMsg(
			"***searchDevices end: " + Integer.toString(searchState),
			FileLogger.AREA_BT,
			FileLogger.DETAILED);
		return true;
	}

	/**
	 * Called when the bluetooth framework has completed an inquiry procedure.
	 *
	 * @param discType Specifies how the discovery ended (completed, error, ...)
	 *
	 * @see javax.bluetooth.DiscoveryListener#inquiryCompleted(int)
	 */
	public void inquiryCompleted(int discType)
	{
		// the discoveryType can be:INQUIRY_COMPLETED (0x00), INQUIRY_ERROR (0x07) or INQUIRY_TERMINATED (0x05)
		inquiryResult = discType;
		FileLogger.logMsg(
			"inquiryCompleted: " + Integer.toString(inquiryResult),
			FileLogger.AREA_BT,
			FileLogger.DETAILED);
		// The listener is told before searchDevices is woken, and outside the monitor.
		listener.handleInquiryDone(discType);
		//wake up searchDevices method
		synchronized (this)
		{
			searchState = 2;
			notify();
		}
	}

	/**
	 * Called when the bluetooth framework has found a device during discovery.
	 *
	 * @param remoteDevice The device that was discovered
	 * @param deviceClass The class of the discovered device
	 *
	 * @see javax.bluetooth.DiscoveryListener#deviceDiscovered(RemoteDevice,
	 *      DeviceClass)
	 */
	public void deviceDiscovered(RemoteDevice remoteDevice, DeviceClass deviceClass)
	{
		String name = "Unknown device";
		FileLogger.logMsg(
			"deviceDiscovered: " + remoteDevice.getBluetoothAddress(),
			FileLogger.AREA_BT,
			FileLogger.DETAILED);
		// Duplicate reports of the same device within one search are dropped.
		if (foundDevices.indexOf(remoteDevice) == -1)
		{
			foundDevices.addElement(remoteDevice);
			if (findNames)
			{
				try
				{
					// false lets the stack return a cached name instead of always asking the
					// remote device.
					name = remoteDevice.getFriendlyName(false); //try to get the devices friendly name
				}
				catch (IOException ioe)
				{
					FileLogger.logMsg(
						"deviceDiscovered() unexpected interruption: "
							+ remoteDevice.getBluetoothAddress(),
						FileLogger.AREA_BT,
						FileLogger.ERROR);
				}
			}
			// When findNames is false the name stays "Unknown device"; a null or blank looked-up
			// name becomes "Unknown".
			if ((name == null) || name.trim().equalsIgnoreCase(""))
			{
				name = "Unknown";
			}
			// The 12-digit hex address is passed on as 6 bytes.
			listener.handleFoundDevice(Util.hexToByteArray(remoteDevice.getBluetoothAddress()), name);
		}
	}

	/**
	 * Called when the bluetooth framework has completed a service search.
	 *
	 * @param transID The ID of the search that completed.
	 * @param respCode The completion code of the search transaction
	 *
	 * @see javax.bluetooth.DiscoveryListener#serviceSearchCompleted(int, int)
	 */
	public void serviceSearchCompleted(int transID, int respCode)
	{
	}

	/**
	 * Called when the bluetooth framework has discovered one or more services.
	 *
	 * @param transID The ID of the search that resulted in the services
	 * @param servRecord Array containing the services discovered
	 *
	 * @see javax.bluetooth.DiscoveryListener#servicesDiscovered(int,
	 *      ServiceRecord[])
	 */
	public void servicesDiscovered(int transID, ServiceRecord[] servRecord)
	{
	}
}
