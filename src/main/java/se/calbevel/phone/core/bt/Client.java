/*
 * Runs one Bluetooth session with a lock on a thread of its own. The constructor builds an RFCOMM
 * URL from the lock address and starts run(), which retries Connector.open and then picks a path
 * by mode. Lock and unlock run lockCommSession: login, then pass-through or temp key if needed,
 * version read, key-file sync, the lock command, battery read, log download and seed upload.
 * Settings only closes the connection, and any other mode runs registerSession. Each lock command
 * goes through LockSession, and the thread blocks in waitForResponse until handleCommandDone or
 * handleCommandFailed sets responded and calls notify on this object. The outcome reaches
 * ClientListener as btHandleConnectionDone(mode) or as a negative RET_ code through btHandleError.
 */
package se.calbevel.phone.core.bt;

import java.io.ByteArrayOutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import org.kobjects.base64.Base64;

import se.calbevel.phone.core.data.CareTakerLockItem;
import se.calbevel.phone.core.data.EventLog;
import se.calbevel.phone.core.data.FileStorage;
import se.calbevel.phone.core.data.LockItem;
import se.calbevel.phone.core.data.LogItem;
import se.calbevel.phone.core.data.Model;
import se.calbevel.phone.core.util.Data;
import se.calbevel.phone.core.util.FileLogger;
import se.calbevel.phone.core.util.Time;

public final class Client implements Runnable, SecureProtocolListener, se.calbevel.phone.core.web.ClientListener {
	/**
	 * Mode passed to the constructor; run() uses it to choose the session, and it is passed back
	 * unchanged to btHandleConnectionDone.
	 */
	public final static int CLIENT_MODE_UNLOCK = 1;
	public final static int CLIENT_MODE_LOCK = 2;
	public final static int CLIENT_MODE_ARRIVE = 3;
	public final static int CLIENT_MODE_LEAVE = 4;
	public final static int CLIENT_MODE_SETTINGS = 5;

	/**
	 * Negative result codes passed to ClientListener.btHandleError.
	 */
	public final static int RET_CONNECT_FAILED = -1;
	public final static int RET_ABORTED_UNLOCK = -2;
	public final static int RET_ABORTED_LOCK = -3;
	public final static int RET_ABORTED_ARRIVE = -4;
	public final static int RET_ABORTED_LEAVE = -5;
	public final static int RET_LOCK_TIME_OUT = -6;
	public final static int RET_ACCESS_DENIED = -7;
	public final static int RET_COMM_ERROR = -8;
	private Model model;
	private ClientListener listener;
	private CareTakerLockItem lockItem;
	/**
	 * Total number of Connector.open attempts, set in the constructor to the configured retries
	 * plus one.
	 */
	private int maxAttempts = 0;
	private String lockAddressHex;
	private String connectionUrl;
	private int mode;
	private boolean busy;
	private boolean debug = false;
	private Thread thread;
	private StreamConnection connection = null;
	private LockSession session;
	/**
	 * 0 after a command succeeded, otherwise the value given to handleCommandFailed (KErrTimeout
	 * when the response timer fires); waitForResponse reads it together with commandCode.
	 */
	private int errorCode;
	private int commandCode;
	private boolean responded; // the lock answered the command sent last, or it timed out
	private int webErrorCode = -1; // the web service's answer to the pass-through, -1 until it came
	/**
	 * Filled by decodeVersion; major 2 or higher enables the log download, and minor 30 or higher
	 * enables seed upload.
	 */
	private int lockVersionMajor;
	private int lockVersionMinor;
	private int recordCount;

	public Client(Model model, ClientListener listener, CareTakerLockItem lockItem, int mode) {
		this.model = model;
		this.listener = listener;
		this.lockItem = lockItem;

		// For example, getConnRetries() returning 2 gives 3 attempts in run().
		maxAttempts = this.model.getConnRetries() + 1;
		lockAddressHex = Util.addressToHex(this.lockItem.getLockBTAddress()).toUpperCase();

		// JSR-82 serial-port URL for RFCOMM channel 1, with Bluetooth authentication turned off.
		connectionUrl = "btspp://" + lockAddressHex + ":1;authenticate=false";

		this.mode = mode;
		busy = false;

		// The session starts at once, so all listener callbacks arrive on this thread and not on
		// the caller's.
		thread = new Thread(this);
		thread.start();
	}

	public final void run() {
		int retries = 0;

		if (debug) {
			FileLogger.logMsg("Initiating BT connection", FileLogger.AREA_BT, FileLogger.DETAILED);
			FileLogger.logMsg(connectionUrl, FileLogger.AREA_BT, FileLogger.DETAILED);
		}

		// Only exceptions that escape the chosen branch reach the catch, mainly failures of
		// Connector.open, since lockCommSession and registerSession catch their own. Attempts
		// follow each other with no delay.
		while (true) {
			try {
				FileLogger.logMsg("Retries == " + Integer.toString(retries), FileLogger.AREA_BT, FileLogger.INFO);
				connection = (StreamConnection) Connector.open(connectionUrl);

				if (debug) {
					FileLogger.logMsg("Connected to lock", FileLogger.AREA_BT, FileLogger.DETAILED);
				}

				if (mode == CLIENT_MODE_UNLOCK) {
					lockCommSession(connection, (byte) 0);
				} else if(mode == CLIENT_MODE_LOCK) {
					lockCommSession(connection, (byte) 1);
				} else if(mode != CLIENT_MODE_SETTINGS){
					registerSession(connection);
				} else {
					connection.close();
					listener.btHandleConnectionDone(mode);
				}

				connection = null;

				return;
			} catch (Exception e) {
				FileLogger.logMsg(
						"Can't open BT connection "
								+ lockAddressHex
								+ " "
								+ e.toString(),
						FileLogger.AREA_BT, FileLogger.ERROR);
				retries++;
				// With maxAttempts 3, the third failure reports RET_CONNECT_FAILED and the thread
				// ends.
				if (retries >= maxAttempts) {
					listener.btHandleError(RET_CONNECT_FAILED);

					return;
				}

				if (debug) {
					FileLogger.logMsg("BT connection closed", FileLogger.AREA_BT, FileLogger.DETAILED);
				}
			}
		}
	}

	/**
	 * Called when the lock acknowledges a command. errorCode and commandCode are written before
	 * the monitor is taken, and the waiting thread reads them only after it wakes up holding that
	 * monitor.
	 */
	public final void handleCommandDone(int command) {
		errorCode = 0;
		commandCode = command;

		if (debug) {
			FileLogger.logMsg("handleCommandDone() ", FileLogger.AREA_BT, FileLogger.DETAILED);
		}

		synchronized (this) {
			responded = true;
			notify();
		}
	}

	/**
	 * Called for a lock error, and also by ResponseTimeoutTask with KErrTimeout. This wakes
	 * waitForResponse the same way a success does.
	 */
	public final void handleCommandFailed(int command, int val) {
		errorCode = val;
		commandCode = command;

		if (debug) {
			FileLogger.logMsg("handleCommandFailed() ", FileLogger.AREA_BT, FileLogger.ERROR);
		}

		synchronized (this) {
			responded = true;
			notify();
		}
	}

	/**
	 * Turns the version reply into numbers. Each byte is used as a char. A one-byte reply means
	 * 1.0. Otherwise the text between 'v' and the first '.' is the major and the rest is the
	 * minor: "v2.31" gives p1=0, p2=2, so 2 and 31. With no 'v', p1 is -1 and parsing starts at
	 * index 0, so "3.5" gives 3 and 5. Any parse failure falls back to 2.0.
	 */
	private void decodeVersion(byte[] reply) {
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < reply.length; i++) {
			sb.append((char) reply[i]);
		}

		String s = sb.toString();

		if (reply.length == 1) {
			lockVersionMajor = 1;
			lockVersionMinor = 0;
		} else {
			try {
				int p1 = s.indexOf("v");
				int p2 = s.indexOf(".");
				String s1 = s.substring(p1 + 1, p2);
				String s2 = s.substring(p2 + 1);

				lockVersionMajor = Integer.parseInt(s1);
				lockVersionMinor = Integer.parseInt(s2);
			} catch (Exception e) {
				lockVersionMajor = 2;
				lockVersionMinor = 0;

				FileLogger.logMsg(
						"decodeVersion: " + e.toString(),
						FileLogger.AREA_BT, FileLogger.ERROR);
			}
		}

		FileLogger.logMsg("Lock SW version = " + s + ":"
				+ Integer.toString(lockVersionMajor) + "."
				+ Integer.toString(lockVersionMinor) , FileLogger.AREA_BT, FileLogger.INFO);
	}

	/**
	 * Each char is cut to its low 8 bits, and names longer than 10 are truncated. For example,
	 * "ann" gives 'a','n','n' followed by seven 64 bytes. The caller must wait for the login reply
	 * itself.
	 */
	private void sendUserName() {
		byte[] names = new byte[10];
		String userName = model.getUserName();

		// User name padded with '@' to 10 bytes
		for (int i = 0; i < 10; i++) {
			if (i < userName.length()) {
				names[i] = (byte) userName.charAt(i);
			} else {
				names[i] = 64;
			}
		}

		session.sendData(names);
		session.sendCommand(SecureBaseProtocol.PDU_LOGIN);
	}

	/**
	 * Runs when login was refused. Command 72 asks the lock for a challenge, which is sent
	 * Base64-encoded to the web service. The web answer is decoded and passed to sendAuth. If that
	 * does not succeed and protocol version is 6 or higher, a temp key is tried. The method
	 * returns 1 only when the temp key opened the lock. If the web service never reports 0, denied
	 * stays false and the method returns without throwing.
	 */
	private synchronized int doPassThru(LockSession session, int id,
			String lockAddr) throws Exception {
		boolean ptOK = false;
		boolean denied = false;
		byte[] resp;
		int result = 0;

		session.sendCommand((byte) 72);

		// waitForResponse returns 1 for any failure of command 72 and does not throw, so any value
		// other than 1 means the lock sent a challenge.
		if (waitForResponse(10) != 1) {
			resp = session.receive(0);

			String lockResponse = Base64.encode(resp);
			se.calbevel.phone.core.web.Client client = new se.calbevel.phone.core.web.Client(this, model);
			client.setCredentials(model.getUserName(), model.getPassWord());
			client.requestPassthru(lockResponse, id, lockAddr);

			int cnt = 0;

			// At most 6 rounds. webErrorCode starts at -1, and waitCommandDone blocks only while
			// it is still -1. After a non-zero web result, the remaining rounds therefore only
			// send heartbeats.
			while (cnt < 6) {
				waitCommandDone(10);

				if (webErrorCode == 0) {
					break;
				}

				// No answer from the server yet: send a heartbeat to the lock and wait again.
				session.sendCommand(SecureBaseProtocol.PDU_HEARTBEAT);
				FileLogger.logMsg("PDU_HEARTBEAT", FileLogger.AREA_BT, FileLogger.DETAILED);

				// A failed heartbeat makes waitForResponse close the session, report the error and
				// throw, which ends lockCommSession.
				waitForResponse(10);

				cnt++;
			}

			if (webErrorCode == 0) {
				String answer = client.getPassThruResponse();
				boolean cmd_ok = sendAuth(Base64.decode(answer));

				if (!cmd_ok) {
					denied = true;
				} else {
					ptOK = true;
					model.setPassThruWasUsed(true);

					LogItem logItem = new LogItem(model.getUserName(),
							model.getLocalBTAddress(), lockAddr,
							EventLog.EVENT_PASS_THRU_USED, 1);

					EventLog.saveLogItem(logItem);

					FileLogger.logMsg("Pass thru used successfully",
							FileLogger.AREA_BT, FileLogger.INFO);
				}
			}
		} else {
			FileLogger.logMsg("PT failed!", FileLogger.AREA_BT, FileLogger.ERROR);
			denied = true;
		}

		if ((ptOK == false) && (model.getProtocolVersion() >= 6)) {
		     result = tryTempKey(lockAddr);
		}

		// A successful temp key (result 1) overrides the denial, so the session goes on.
		if (denied && (result == 0)) {
			session.close();
			listener.btHandleError(RET_ACCESS_DENIED);
			throw new Exception("Access denied");
		}
		return(result);
	}

	/**
	 * Used only when the lock item has the download-tmpkey flag. A key accepted by sendAuth is
	 * deleted from the model, so a later session will not find it. Returns 1 on success and 0 in
	 * every other case.
	 */
	private synchronized int tryTempKey(String lockAddr) throws Exception {
	    byte[] key;
	    int result = 0;
		boolean tmpOK = false;

		if (lockItem.testLockFlag(LockItem.LOCK_DOWNLOAD_TMPKEY_FLAG)) {
			key = model.getTmpKey(lockItem.getLockBTAddress());

			if (key != null) {
				tmpOK = sendAuth(key);

				if (tmpOK) {
					model.setTmpKeyWasUsed(true);
					model.deleteTmpKey(lockItem.getLockBTAddress()); // by the lock address it is kept under

					LogItem logItem = new LogItem(model.getUserName(),
							model.getLocalBTAddress(), lockAddr,
							EventLog.EVENT_TMP_KEY_USED, 1);

					EventLog.saveLogItem(logItem);
					FileLogger.logMsg("Temp key used successfully",
							FileLogger.AREA_BT, FileLogger.INFO);
					result = 1;
				} else {
					FileLogger.logMsg("Temp key failed!",
							FileLogger.AREA_BT, FileLogger.ERROR);
				}
			} else {
				FileLogger.logMsg("Found no temp key for: "
						+ lockItem.getCareTakerName(), FileLogger.AREA_BT, FileLogger.INFO);
			}
		}
		return(result);
	}

	/**
	 * cmd is 0 for unlock and 1 for lock, and is sent as the data byte of
	 * PDU_CONTROL_LOCK_DELAYED. The order of steps matters: login decides on pass-through, and the
	 * version read decides whether logs and seeds are fetched.
	 */
	private synchronized void lockCommSession(StreamConnection connection,
			byte cmd) {
		byte[] resp = null;
		byte[] key = null;
		String lockAddr;
		int id;
	    int passResult = 0;


		try {
			session = new LockSession(this, model, connection, lockAddressHex);

			model.setCurrentLockBTAddr(lockItem.getLockBTAddress());

			// Reset so a session that fails before the battery read leaves 0 and not an older
			// value.
			EventLog.setBatteryStatus(0);

			Thread.sleep(500);

			sendUserName();

			// 1 comes back only for a NACK on login, meaning the lock refused this user; 0 is a
			// normal login.
			if (waitForResponse(10) == 1) {
				lockAddr = lockAddressHex;
				// A negative id means the model holds no entry for this lock address, and the user
				// gets RET_ACCESS_DENIED.
				id = model.getLockId(Util.hexToByteArray(lockAddr));

				if (id < 0) {
					FileLogger.logMsg("Lock not found!", FileLogger.AREA_BT, FileLogger.ERROR);
					session.close();
					listener.btHandleError(RET_ACCESS_DENIED);

					return;
				} else {
					passResult = doPassThru(session, id, lockAddr);
				}
			} else {
				model.setPassThruWasUsed(false);
			}

			session.sendCommand(SecureBaseProtocol.PDU_SW_VERSION);
			waitForResponse(10);

			resp = session.receive(0);

			/* Version number */
			decodeVersion(resp);

			session.sendCommand((byte) 29);
			waitForResponse(10);

			// Reads the 4 bytes at address 342, which hold the start addresses of the read and
			// write areas as two 16-bit values.
			readMem(342, 4);
			waitForResponse(10);

			resp = session.receive(0);

			int r = Data.byteToInt(resp, 0);  /* Start addr of read area */
			int w = Data.byteToInt(resp, 2);  /* Start addr of write area */

			if (debug) {
				FileLogger.logMsg("Read: " + Integer.toString(r) +
						" Write: " + Integer.toString(w),
						FileLogger.AREA_BT, FileLogger.DETAILED);
			}

			/** Set max read buffer size to 1000 bytes
			 * if log level 5 is enabled, else set
			 * it to 25 bytes.
			 */
			if (FileLogger.LogLevels[FileLogger.KEYLIST] == 1) {
				// Even the 25-byte read covers the header fields used below, at offsets 0, 6 and
				// 8.
				readMem(r, 1000);
			} else {
				readMem(r, 25);
			}

			waitForResponse(10);

			resp = session.receive(0);

			// Key-file sync runs only for protocol version 6 or higher and only when the phone
			// holds a key file for this lock.
			if (model.getProtocolVersion() >= 6) {
				int phoneFileVersion = model.getKeyFileVersion(Util.hexToByteArray(lockAddressHex));
				key = model.getKeyFile(Util.hexToByteArray(lockAddressHex));
				boolean updateLockFile = false;

				if (key != null) {
					int lockFileVersion;
					int lockFileFormat;

					if (debug) {
						FileLogger.logMsg("The lock's key file: " +
								Util.bufferToHex(resp, 10),
								FileLogger.AREA_BT, FileLogger.DETAILED);
					}

					FileLogger.logMsg("The phone's key file version: " + phoneFileVersion, FileLogger.AREA_BT, FileLogger.DETAILED);

					recordCount = Data.byteToInt(resp, 6);
					lockFileVersion = Data.byteToInt(resp, 8);

					// Turns the signed first byte into 0–255; for example, -1 becomes 255.
					if (resp[0] < 0) {
						lockFileFormat = 256 + resp[0];
					} else {
						lockFileFormat = resp[0];
					}

					// For example, a new-style file with format 6, 3 records and lock version 4,
					// against phone version 5, gets replaced. A format byte of 0xFF always
					// triggers replacement.
					if (lockFileFormat < 6) {
						// Old-style (<v6) key file: replace it if no file
						// version is stored or the phone's key file is newer.
						FileLogger.logMsg("The lock contains an old-style (<v6) key file", FileLogger.AREA_BT, FileLogger.DETAILED);
						if ((lockFileVersion == 0xFF) || (lockFileVersion == 0xFFFF)) {
							updateLockFile = true;
						} else if (phoneFileVersion > lockFileVersion) {
							updateLockFile = true;
						}
					} else {
						// This is a new-style key-file.
						if (lockFileFormat == 0xFF) {
							FileLogger.logMsg("This lock was never resetted", FileLogger.AREA_BT, FileLogger.DETAILED);
							updateLockFile = true;
						} else if (recordCount == 0) {
							// The lock has no keys at all.
							FileLogger.logMsg("This lock has no records in its key file", FileLogger.AREA_BT, FileLogger.DETAILED);
							updateLockFile = true;
						} else if (phoneFileVersion > lockFileVersion) {
							updateLockFile = true;
						}
					}

					if (updateLockFile) {
						FileStorage store = FileStorage.getInstance();
						String dataKey = model.getDataKey();

						// The key file is written in chunks to the write area, then command 67 is
						// sent. After the update is logged, the phone's .KEY file for this lock is
						// removed from the data-key store.
						writeMem(w, key);

						session.sendCommand((byte) 67);
						waitForResponse(10);

						LogItem logItem = new LogItem(model.getUserName(),
								model.getLocalBTAddress(), lockAddressHex,
								EventLog.EVENT_LOCK_UPDATED,
								phoneFileVersion);

						EventLog.saveLogItem(logItem);
						FileLogger.logMsg("Updated the lock's key file to version: "+phoneFileVersion, FileLogger.AREA_BT, FileLogger.INFO);

						store.removeFile(dataKey, lockAddressHex + ".KEY");
					} else {
						FileLogger.logMsg("Phone's key file older than or same as the lock's", FileLogger.AREA_BT, FileLogger.INFO);
						FileLogger.logMsg("Data: " + key.length + " bytes", FileLogger.AREA_BT, FileLogger.DETAILED);
					}
				} else {
					FileLogger.logMsg("Key file == null!", FileLogger.AREA_BT, FileLogger.ERROR);
				}
			}

			byte[] data = new byte[1];
			data[0] = cmd;
			session.sendData(data);
			session.sendCommand(SecureBaseProtocol.PDU_CONTROL_LOCK_DELAYED);
			waitForResponse(10);

			// Battery query with data byte 9 and command 47. The reply must have at least 3 bytes,
			// since bytes 1 and 2 are read below.
			byte[] batdata = new byte[1];
			batdata[0] = 9;
			session.sendData(batdata);
			session.sendCommand((byte) 47);
			waitForResponse(10);

			byte[] battery = session.receive(0);
			FileLogger.logMsg("Battery: " + Util.bufferToHex(battery, 3), FileLogger.AREA_BT, FileLogger.INFO);

			// Only locks with major version 2 or higher get this step. 0x361 bytes are read from
			// 0x3800 with a 20 s wait, then 0x81 bytes from 0xC0. Both are stored as the lock's
			// .DAT file.
			if (lockVersionMajor >= 2) {
				readMem(0x3800, 0x361);
				waitForResponse(20);

				byte[] lockLog = session.receive(1);
				readMem(0xC0, 0x81);
				waitForResponse(10);

				resp = session.receive(1);
				storeDataFile(resp, lockLog);

				if (model.getProtocolVersion() >= 6) {
					// Seeds are fetched when the lock item asks for it, or when a temp key opened
					// the lock in this session (passResult 1).
					if (lockItem.testLockFlag(LockItem.LOCK_UPLOAD_SEEDS_FLAG) || (passResult == 1)) {
						if (lockVersionMinor >= 30) {
							model.setSeedsSupported(true);
							uploadSeeds();
						} else {
							model.setSeedsSupported(false);
							FileLogger.logMsg("Upload seeds not supported in lock", FileLogger.AREA_BT, FileLogger.INFO);
						}
					}
				}

				// Logout is sent only in this branch, so version-1 locks are closed without
				// PDU_LOGOUT.
				session.sendCommand(SecureBaseProtocol.PDU_LOGOUT);
				waitForResponse(10);
			}

			int soc;

			// Little-endian 16-bit value from bytes 1 (low) and 2 (high); for example, 0x10 and
			// 0x02 give 16 + 2*256 = 528.
			if (battery[1] < 0) {
				soc = 256 + battery[1];
			} else {
				soc = battery[1];
			}

			if (battery[2] < 0) {
				soc += (256 + battery[2]) * 256;
			} else {
				soc += battery[2] * 256;
			}

			EventLog.setBatteryStatus(soc);

			session.close();
			listener.btHandleConnectionDone(mode);
		} catch (Exception e) {
			FileLogger.logMsg(
			 "Error in lockCommSession "
			 + e.toString(),
			 FileLogger.AREA_BT, FileLogger.ERROR);

			if (session.isActive()) { // not yet closed with its error reported
				session.close();
				listener.btHandleError(RET_COMM_ERROR);
			}
		}
	}

	/**
	 * Sends command 71 and gives the lock's reply to model.storeSeeds. A failure throws out to
	 * lockCommSession.
	 */
	private synchronized void uploadSeeds() throws Exception {
		session.sendCommand((byte) 71);
		waitForResponse(10);

		byte[] seedData = session.receive(0);
		model.storeSeeds(seedData);
	}

	/**
	 * Builds a 5-byte request: a zero byte, then length and address, each as a little-endian
	 * 16-bit value. For example, r=342 (0x156) and len=4 give 00 04 00 56 01. Only the low 16 bits
	 * of each are sent. The caller must wait and then call receive.
	 */
	private void readMem(int r, int len) {
		byte[] readCmd = new byte[5];

		readCmd[0] = 0;
		readCmd[1] = (byte) len;
		readCmd[2] = (byte) ((len >> 8) & 0xff);
		readCmd[3] = (byte) r;
		readCmd[4] = (byte) ((r >> 8) & 0xff);

		session.sendData(readCmd);
		session.sendCommand(SecureBaseProtocol.PDU_READ_MEM);

		if (debug) {
			FileLogger.logMsg("readMem addr: " + Integer.toString(r) +
					" Len: " + Integer.toString(len),
					FileLogger.AREA_BT, FileLogger.DETAILED);
		}
	}

	/**
	 * Writes the low 16 bits little-endian; for example, 0x360 becomes 0x60 then 0x03.
	 */
	private static void writeShort(ByteArrayOutputStream bs, int v) {
		int v1 = v;
		int v2 = (v >> 8);

		bs.write((byte) v1);
		bs.write((byte) v2);
	}

	/**
	 * Shorter session used for every mode other than lock, unlock and settings. A refused login
	 * means access denied, with no pass-through attempt. Otherwise it reads the version and logs
	 * out.
	 */
	private synchronized void registerSession(StreamConnection connection) {
		try {
			session = new LockSession(this, model, connection, this.lockAddressHex);

			model.setCurrentLockBTAddr(lockItem.getLockBTAddress());

			Thread.sleep(500);

			sendUserName();

			if (waitForResponse(10) == 1) {
				session.close();
				listener.btHandleError(RET_ACCESS_DENIED);

				return;
			}

			session.sendCommand(SecureBaseProtocol.PDU_SW_VERSION);
			waitForResponse(10);

			byte[] resp = session.receive(0);
			/* Version number */
			decodeVersion(resp);

			session.sendCommand(SecureBaseProtocol.PDU_LOGOUT);
			waitForResponse(10);

			session.close();
			listener.btHandleConnectionDone(mode);
		} catch (Exception e) {
			FileLogger.logMsg("Error in registerSession " + e.toString(), FileLogger.AREA_BT, FileLogger.ERROR);

			if (session.isActive()) { // not yet closed with its error reported
				session.close();
				listener.btHandleError(RET_COMM_ERROR);
			}
		}
	}

	/**
	 * Sends the key or answer with command 73. waitForResponse returns 1 for any failure of 73,
	 * including a timeout, so a refusal gives false instead of an exception.
	 */
	private synchronized boolean sendAuth(byte[] data) throws Exception {
		boolean retVal = false;

		session.sendData(data);
		session.sendCommand((byte) 73);

		if (waitForResponse(10) == 0) {
			retVal = true;
		}

		return retVal;
	}

	/**
	 * Splits the data into chunks of at most 1000 bytes, each with the same 5-byte header as
	 * readMem, at rising addresses. For example, 2300 bytes go as 1000 at w, 1000 at w+1000 and
	 * 300 at w+2000, each followed by a 20 s wait. An empty array sends nothing.
	 */
	private synchronized void writeMem(int w, byte[] key) throws Exception {
		int sent = 0;
		int remainingBytes = key.length;
		ByteArrayOutputStream bs = null;
		byte[] data = null;
		int len = 0;

		// Written in chunks of at most 1000 bytes
		while (remainingBytes > 0) {
			if (remainingBytes > 1000) {
				remainingBytes -= 1000;
				len = 1000;
			} else {
				len = remainingBytes;
				remainingBytes = 0;
			}

			data = new byte[len];
			System.arraycopy(key, sent, data, 0, len);
			sent += len;

			bs = new ByteArrayOutputStream();

			bs.write(0);
			bs.write((byte) len);
			bs.write((byte) ((len >> 8) & 0xff));
			bs.write((byte) (w));
			bs.write((byte) ((w >> 8) & 0xff));


			// write(byte[]) is inherited from OutputStream and declares IOException, hence the
			// catch.
			try {
				bs.write(data);
			} catch (Exception e) {
				FileLogger.logMsg("WriteMem: " + e.toString(), FileLogger.AREA_BT, FileLogger.ERROR);
			}

			session.sendData(bs.toByteArray());
			session.sendCommand(SecureBaseProtocol.PDU_WRITE_MEM);

			if (debug) {
				FileLogger.logMsg("writeMem addr: " + Integer.toString(w) +
						" Len: " + Integer.toString(len),
						FileLogger.AREA_BT, FileLogger.DETAILED);
			}

			waitForResponse(20);

			w += len;
		}
	}

	/**
	 * The file is a 19-byte header (six little-endian shorts plus seven zero bytes), one checksum
	 * byte, then the device info and the log. The header bytes sum to 1+20-128+2+96+3+32 = 26 as
	 * signed bytes, so the checksum byte is 0x1A.
	 */
	private void storeDataFile(byte[] deviceInfo, byte[] log) {
		FileStorage store = FileStorage.getInstance();
		ByteArrayOutputStream lockInfo = new ByteArrayOutputStream();

		try {
			writeShort(lockInfo, 1);
			writeShort(lockInfo, 0x14);
			writeShort(lockInfo, 0x80);
			writeShort(lockInfo, 2);
			writeShort(lockInfo, 0x360);
			writeShort(lockInfo, 0x20);

			for (int i = 0; i < 7; i++) {
				lockInfo.write(0);
			}

			byte[] header = lockInfo.toByteArray();
			byte chksum = 0;

			// Checksum over the 19 header bytes
			for (int i = 0; i < 0x13; i++) {
				chksum += header[i];
			}

			lockInfo.write(chksum);
			lockInfo.write(deviceInfo);
			lockInfo.write(log);
		} catch (Exception e) {
			FileLogger.logMsg("storeDataFile: " + e.toString(), FileLogger.AREA_BT, FileLogger.ERROR);
		}

		// Saved even if building the content failed part-way, in which case only the bytes written
		// so far are stored.
		try {
			store.setFile(model.getDataStore(), lockAddressHex + ".DAT",
					Time.getTimeStamp(false), 1,
					lockInfo.toByteArray());
		} catch (Exception e) {
			FileLogger.logMsg("Error in storeDataFile(): " + e.toString(), FileLogger.AREA_BT, FileLogger.ERROR);
		}
	}

	/**
	 * The caller must hold this object's monitor for wait() to work; every call comes from a
	 * synchronized method. The timer calls handleCommandFailed with KErrTimeout if the lock stays
	 * silent. Returns 0 on success and 1 for a login NACK or any failure of commands 72 or 73.
	 * Every other failure closes the session, reports an error and throws.
	 */
	private int waitForResponse(int seconds) throws Exception {
		TimerTask task_timeout;
		Timer timeout_timer = null;
		int retVal = 0;

		task_timeout = new ResponseTimeoutTask(this);
		responded = false;

		try {
			timeout_timer = new Timer();
			timeout_timer.schedule(task_timeout, seconds * 1000);
		} catch (Exception e) {
			FileLogger.logMsg("Kan ej initiera time-out-timer: " + e.toString(), FileLogger.AREA_BT, FileLogger.INFO);
		}

		while (!responded) {
			wait();
		}

		if (errorCode != 0) {
	        FileLogger.logMsg("HandleError()", FileLogger.AREA_BT, FileLogger.ERROR);
	        FileLogger.logMsg("cmd_result = " + commandCode, FileLogger.AREA_BT, FileLogger.ERROR);

			// Example: a login timeout is not a NACK, so it falls through and is reported as
			// RET_LOCK_TIME_OUT; any other login error gives RET_ACCESS_DENIED.
			if ((commandCode == SecureBaseProtocol.PDU_LOGIN) && (errorCode == SecureBaseProtocol.PDU_NACK)) {
				retVal = 1;
			} else if ((commandCode == 72) ||
					(commandCode == 73)) {
				retVal = 1;
			} else {
				if (session != null) {
					session.close();
				}

				if (errorCode == SecureBaseProtocol.KErrTimeout) { /* Time out */
					listener.btHandleError(RET_LOCK_TIME_OUT);
				} else {
					if ((commandCode == SecureBaseProtocol.PDU_LOGIN) ||
							(commandCode == 73)) {
						listener.btHandleError(RET_ACCESS_DENIED);
					} else {
						listener.btHandleError(RET_COMM_ERROR);
					}
				}
			}

			if (retVal == 0) {
				throw new Exception("No response from lock");
			}
		}

		task_timeout.cancel();

		return retVal;
	}

	/**
	 * Waits once for the web service, using a CommandTimeoutTask scheduled for 10 s, but only
	 * while webErrorCode is still -1. It always returns 0, so callers check webErrorCode
	 * themselves.
	 */
	private int waitCommandDone(int seconds) throws InterruptedException {
		TimerTask task_timeout;
		Timer timeout_timer = null;

		task_timeout = new CommandTimeoutTask(this);

		try {
			timeout_timer = new Timer();
			timeout_timer.schedule(task_timeout, 10000);
		} catch (Exception e) {
			FileLogger.logMsg("Kan ej initiera time-out-timer: " + e.toString(), FileLogger.AREA_BT, FileLogger.ERROR);
		}

		if (webErrorCode == -1) {
			wait();
		}

		task_timeout.cancel();

		return 0;
	}

	public final void setDebug(boolean debug) {
		this.debug = debug;
	}

	/**
	 * Callback from the web client. Once the result is stored, later waitCommandDone calls no
	 * longer block.
	 */
	public final void webHandleCommandDone(int command, int result) {
		synchronized (this) {
			webErrorCode = result;
			notify();
		}
	}

	public final void webUpdateAlert(String msg) {
	}

	public final void webStartUpdate() {
	}

	/**
	 * Package access that lets ResponseTimeoutTask read the command the current session is waiting
	 * on.
	 */
	static LockSession getSession(Client client) {
		return client.session;
	}

	/* Wakes up the thread waiting for the web service: no answer yet. */
	static void signalCommandTimeout(Client client) {
		synchronized (client) {
			client.notify();
		}
	}
}
