/*
 * Keeps one socket session to a server address: it sends queued messages and reads framed replies.
 * send and sendFirst add to outQueue and then either start the connect thread through connect or
 * call checkOutQueue. run connects with retries and creates a Sender thread, then loops reading
 * frames; each frame is Base64-decoded, decrypted by SttCipher and parsed by parseXmlMessage. A
 * Post or Request stays in msgBeingSent until a matching Ack, Nack or Response arrives, and a
 * response timer resends it up to the message's retry limit. One shared Timer drives queue
 * rechecks, response timeouts and the keep-alive or inactivity disconnect, and stop tears the
 * session down and aborts queued messages.
 */
package se.jalrizo.mobile.dm800;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

import se.jalrizo.mobile.EventLog;
import se.jalrizo.mobile.SessionSettings;
import se.jalrizo.mobile.dm800.data.SttXmlParser;
import org.kobjects.base64.Base64;
import se.jalrizo.mobile.util.CalendarUtil;
import se.jalrizo.mobile.util.StringUtil;
import se.jalrizo.mobile.util.SttCipher;

public class Dm800Client implements Runnable {

	/**
	 * getMessage delegates to the wrapped exception, so the inner exception must not be null when
	 * getMessage is called.
	 */
	public static class Dm800ClientException extends Exception {
		Exception innerException;
		private final Dm800Client client;

		public Dm800ClientException(Dm800Client client, Exception innerException) {
			this.client = client;
			this.innerException = innerException;
		}

		public String getMessage() {
			return this.innerException.getMessage();
		}

	}

	/**
	 * Callbacks may arrive on the caller's thread, the read thread, the Sender thread or the Timer
	 * thread. setClient is called once, from the Dm800Client constructor.
	 */
	public static interface IDm800ClientListener {
		public void dm800ClientConnected();

		public void dm800ClientConnecting();

		public void dm800ClientDebug(String msg);

		public void dm800ClientDisconnected();

		public void dm800ClientError(String msg, Throwable t);

		public void dm800ClientReceivedData(Object data);

		public void dm800ConnectionAttemptFailed(int counter);

		public void setClient(Dm800Client client);
	}

	/**
	 * Single-slot writer thread: send puts one message into msg and wakes run, which frames and
	 * writes it and then clears the slot.
	 */
	static class Sender extends Thread {
		OutgoingMessage msg;
		private OutputStream os;
		private final Dm800Client client;

		public Sender(Dm800Client client, OutputStream os) {
			super();
			this.client = client;
			this.os = os;
			this.start();
			this.setPriority(NORM_PRIORITY);
		}

		@Override
		public synchronized void run() {
			client.listener.dm800ClientDebug("Starting sender socket thread.");
			while (true) {

				if (msg == null) {

					try {
						wait();
					} catch (InterruptedException e) {
					}

				}

				if (msg == null)
					break;

				try {

					String packagedData = wrapDataInPkg(msg.getMsg());
					os.write(packagedData.getBytes("UTF-8"));
					os.flush();
					// Message callbacks here run on the Sender thread while it holds its own
					// monitor.
					msg.onSuccessfulSend();

				} catch (Exception ex) {
					msg.onFailureOrTimeout();
					client.notifyClientError("Failed sending.", ex);
				}

				// The slot is cleared whether or not the write failed, so the next send can
				// succeed.
				msg = null;

			}

			client.listener.dm800ClientDebug("Stopped sender socket thread.");

		}

		/**
		 * Returns false instead of queueing; checkOutQueue then retries later through the Timer.
		 */
		public synchronized boolean send(OutgoingMessage msg) {
			if (this.msg == null) {
				this.msg = msg;
				notify();
				return true;
			} else {
				return false;
			}
		}

		@Override
		public synchronized void start() {
			super.start();
		}

		public void stopSender() {
			this.interrupt();
		}

		/**
		 * Frames a message as start marker, Base64 of the encrypted UTF-8 XML, then end marker. If
		 * encryption or encoding fails it reports the error and returns null, so the write in run
		 * throws and the message is reported as failed.
		 */
		private String wrapDataInPkg(String msgWithoutDocHeader) {
			String msgWithDocHeader = "<?xml version=\"1.0\"?>"
					+ msgWithoutDocHeader;

			// Login requests carry the password and are not logged in full.
			if (msg instanceof LoginRequest) {
				client.listener.dm800ClientDebug("Sending: login request");
			} else {
				client.listener.dm800ClientDebug("Sending: " + msgWithDocHeader);
			}

			byte[] msgBytes = null;
			String encryptedMsg = null;
			try {
				msgBytes = msgWithDocHeader.getBytes("UTF-8");
				msgBytes = SttCipher.EncryptMessage(msgBytes);
				encryptedMsg = Base64.encode(msgBytes);
			} catch (Exception ex) {
				client.notifyClientError("Failed to encrypt or encode msg.", ex);
				return null;
			}

			// These two markers are the ones readXmlMessage looks for when it splits the incoming
			// stream.
			final char start = 0x02;
			final char end = 0x03;
			return (start + encryptedMsg + end);
		}

	}

	/**
	 * Value 0 is also the int field's default, so this mode applies unless setConnectionMode says
	 * otherwise: scheduleKeepAliveTimer disconnects after keepAliveTimeout seconds without
	 * received data.
	 */
	public static int CONNECTION_MODE_DISCONNECT_AFTER_SOME_INACTIVITY = 0;

	// Keep-alive messages should be sent periodically to keep the connection open to avoid being disconnected.
	public static int CONNECTION_MODE_KEEP_ALIVE = 1;

	/**
	 * Changes the local clock offset only when the difference exceeds 60 000 ms; for example, a 90
	 * s difference is applied and a 30 s difference is ignored.
	 */
	private static void syncTimeWithExternalSource(Date externalTime) {
		long diff = externalTime.getTime()
				- CalendarUtil.getTime().getTime();

		if (Math.abs(diff) > 60 * 1000) // Maximum allowed difference in local time (=1 min).
		{
			String before = CalendarUtil.getDateTimeString();
			CalendarUtil.setDiff(externalTime);

			EventLog.add("Adjusting time (diff=" + diff + "). Before: " + before + ", After: " + CalendarUtil.getDateTimeString());
		}
	}

	/**
	 * Replaced by a fresh Ack on each sendAck call.
	 */
	private Ack ack = new Ack();

	private String address = "";
	private int connectionMode;
	private TimerTask keepAliveTimerTask;

	private int keepAliveTimeout = SessionSettings.DEFAULT_KEEP_ALIVE_TIMEOUT; // Delay before keep alive messages are sent or before disconnect (in seconds).

	/**
	 * MessageID of the last parsed non-Error message; it is matched against Ack, Nack and Response
	 * and is echoed back to acknowledge a Post.
	 */
	private String lastReceivedMessageID;

	IDm800ClientListener listener;

	/**
	 * The Post or Request awaiting a reply. While it is non-null, checkOutQueue hands nothing else
	 * to the sender, so at most one such message is outstanding.
	 */
	OutgoingMessage msgBeingSent;

	/**
	 * Resends already done for msgBeingSent by the response timer.
	 */
	int msgResendCount;

	private InputStream is;
	private OutputStream os;

	/**
	 * FIFO of messages still to send; msgBeingSent stays in it until answered, aborted or given
	 * up.
	 */
	private Vector outQueue = new Vector();
	private TimerTask responseTimerTask;

	Sender sender;

	private SocketConnection socket;

	/**
	 * True when no session is active. send uses it to decide whether to start a connection, and
	 * the read loops exit once it becomes true.
	 */
	boolean stop = true;

	private Timer timer;

	public void setKeepAliveTimeout(int keepAliveTimeout) {
		this.keepAliveTimeout = keepAliveTimeout;
	}

	public Dm800Client(IDm800ClientListener listener) {
		this.listener = listener;
		this.listener.setClient(this);
		// A single Timer thread runs every scheduled task of this client.
		this.timer = new Timer();
	}

	private void cancelResponseMonitor() {
		cancelResponseTimer();
		this.msgResendCount = 0;
	}

	/** Hands the first queued msg to the sender if no msg is being sent. */
	final synchronized void checkOutQueue() {

		// Called from send and sendFirst, after connecting, from removeMsgBeingSent via the Timer,
		// and while handling a Response.
		listener.dm800ClientDebug("Checking outgoing msg queue.");
		listener.dm800ClientDebug("OutQueue: " + StringUtil.join(outQueue, ", "));

		// Until run has opened the socket there is no sender; notifyConnectedEvent calls this
		// again once it exists.
		if (this.sender == null) {
			listener.dm800ClientDebug("No sender active, doing nothing with the out queue.");
			return;
		}

		if (this.msgBeingSent == null && outQueue.size() > 0) {

			listener.dm800ClientDebug("Found queued msg.");

			OutgoingMessage msg = (OutgoingMessage) outQueue.firstElement();

			if (sender.send(msg)) {
				// An Ack leaves the queue as soon as the sender accepts it because no reply is
				// expected. A Post or Request stays queued until a reply arrives or its timeout
				// runs out.
				if (msg instanceof Post || msg instanceof Request) {
					// Wait for confirmation of successful send
					// Only some messages(Post and Request) wait for a Ack or Nack msg
					this.msgResendCount = 0;
					this.msgBeingSent = msg;
					scheduleResponseTimer();
				} else if (msg instanceof Ack) {
					// No confirmation required for an Ack
					outQueue.removeElement(msg);
					listener.dm800ClientDebug("Removed msg from out queue: " + msg.toString());
				}
			} else {
				// Reschedule later if the sender is busy
				listener.dm800ClientDebug("Delayed sending, sender busy.");

				// Retries after 5000 ms, because Sender.send does not queue a second message.
				this.timer.schedule(new TimerTask() {
					public void run() {
						checkOutQueue();
					}
				}, 5000);
			}

		} else if (this.msgBeingSent != null) {
			listener.dm800ClientDebug("Found msg still being sent: " + this.msgBeingSent.toString());
		}
	}

	/**
	 * Does nothing if a session is already running. stop is cleared before the thread starts so
	 * that run's connect loop proceeds.
	 */
	private synchronized void connect() {
		if (!stop)
			return;

		notifyConnectingEvent();

		this.stop = false;

		Thread t = new Thread(this);
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	public synchronized void disconnect() {
		listener.dm800ClientDebug("Disconnecting...");

		stop();
	}

	public String getAddress() {
		return this.address;
	}

	public int getConnectionMode() {
		return connectionMode;
	}

	public OutgoingMessage getFirstMsgInQueue() {
		if (this.outQueue.size() > 0) {
			return (OutgoingMessage) this.outQueue.firstElement();
		} else
			return null;
	}

	/**
	 * Reflects only whether a socket object is currently held.
	 */
	public boolean isConnected() {
		return (socket != null);
	}

	private void notifyClientError(String msg, Throwable t) {
		listener.dm800ClientError(msg, t);
	}

	/**
	 * Runs on the read thread right after the Sender exists, so messages queued while offline go
	 * out at once.
	 */
	private void notifyConnectedEvent() {
		listener.dm800ClientConnected();
		checkOutQueue();
	}

	private void notifyConnectingEvent() {
		listener.dm800ClientConnecting();
	}

	private void notifyConnectionAttemptFailed(int counter) {
		listener.dm800ConnectionAttemptFailed(counter);
	}

	private void notifyDisconnectedEvent() {
		listener.dm800ClientDisconnected();
	}

	private void notifyReceivedPostData(Object data) {
		listener.dm800ClientReceivedData(data);
	}

	/**
	 * Expects a root element whose first children are MessageID and DateTime, followed by an
	 * optional Data element; Error roots are only reported. The root name decides handling: Ack
	 * and Nack complete a Post with the same id, a Response with the same id completes a Request,
	 * and Post data goes to the listener and is acknowledged after it is parsed.
	 */
	private synchronized void parseXmlMessage(SttXmlParser parser)
			throws Exception {

		parser.nextTag(); // First tag

		String name = parser.getName();

		if ("Error".equals(name)) {
			String errorMsg = parser.parseError();

			notifyClientError("Received error msg: " + errorMsg, null);
		} else {

			this.lastReceivedMessageID = parser.nextTextTag("MessageID");

			System.out.println("About to handle " + name);

			// The following could throw exception that are caught in run().
			Date remoteDateTime = CalendarUtil.parseDate(parser
					.nextTextTag("DateTime"));
			// Any non-Error message resets the local time offset if the clocks drift by more than
			// a minute.
			syncTimeWithExternalSource(remoteDateTime);

			if ("Ack".equals(name)) {
				listener.dm800ClientDebug("Received Ack with msgId=" + this.lastReceivedMessageID);

				if (this.msgBeingSent instanceof Post) {

					// An Ack for another id leaves the Post waiting, so its response timer keeps
					// running.
					if (this.lastReceivedMessageID.equals(this.msgBeingSent.msgId)) {
						listener.dm800ClientDebug("Handling Ack with msgId="
								+ this.lastReceivedMessageID);

						Post lastPost = (Post) this.msgBeingSent;
						// The message leaves the queue and its timer is cancelled before onAck
						// runs.
						removeMsgBeingSent();
						cancelResponseMonitor();
						lastPost.onAck();

					} else {
						listener.dm800ClientDebug("Skipped Ack, expected msgId=" + this.msgBeingSent.msgId);
					}

				} else {
					listener.dm800ClientDebug("Skipped Ack, not expected.");
				}

			} else if ("Nack".equals(name)) {
				listener.dm800ClientDebug("Received Nack with msgId=" + this.lastReceivedMessageID);

				if (this.msgBeingSent instanceof Post
						&& this.lastReceivedMessageID
								.equals(this.msgBeingSent.msgId)) {

					Post lastPost = (Post) this.msgBeingSent;
					removeMsgBeingSent();
					cancelResponseMonitor();
					lastPost.onNack();

				} else {
					listener.dm800ClientDebug("Skipped Nack, expected msgId=" + (this.msgBeingSent != null ? this.msgBeingSent.msgId : null));
				}

			}

			// Moves to the optional Data element; if the next tag is anything else, the require
			// below checks that it is the root's end tag.
			parser.nextTag(); // <Data>

			if (parser.getName().equals("Data")) {

				while (parser.nextTag() == parser.START_TAG) {

					// A matching Response completes the Request on the first child. Later children
					// in the same Data fail this test because msgBeingSent is now null, and they
					// are skipped.
					if (this.msgBeingSent instanceof Request
							&& "Response".equals(name)
							&& this.lastReceivedMessageID
									.equals(this.msgBeingSent.msgId)) {
						// Only accept Response for a Request (e.g. msgId and name=Response)
						OutgoingMessage msg = this.msgBeingSent;
						removeMsgBeingSent();
						cancelResponseMonitor();
						checkOutQueue();

						Object data = parser.parseData();
						if (data != null) {
							((Request) msg).onResponse(data);
						}

					} else if ("Post".equals(name)) {

						Object data = parser.parseData();
						if (data != null) {
							notifyReceivedPostData(data);
						}
					} else {
						parser.skipTag();
					}

				}

				parser.require(parser.END_TAG, "Data");
				parser.nextTag(); // </Data>

			}

			parser.require(parser.END_TAG, name);

			// Reached only if the whole Post parsed without an exception, so a malformed Post is
			// never acknowledged.
			if ("Post".equals(name)) {

				// Skipped if stop was set while parsing, because send would otherwise start a new
				// connection.
				if (!stop)
					sendAck(this.lastReceivedMessageID);
			}

		}

	}

	/**
	 * Reads until a complete frame arrives. Bytes before a start marker are discarded, bytes up to
	 * the end marker are collected as Base64 text, then decoded and decrypted. A new start marker
	 * inside a frame restarts collection, and end of stream returns null even partway through a
	 * frame.
	 */
	private byte[] readXmlMessage(DataInputStream dataStream)
			throws IOException, Exception {
		StringBuffer byteBuffer = null;

		int b;
		while (true) {

			b = dataStream.read();

			if (b == -1)
				return null; // -1 indicate end of stream

			if (b != 0x02 && byteBuffer != null) {

				if (b == 0x03) { // No more data

					byte[] encryptedMsg = Base64.decode(byteBuffer.toString());

					return SttCipher.DecryptMessage(encryptedMsg);
				}

				byteBuffer.append((char) b);
				continue;
			}

			// 0x02 indicates message start, skip anything before it
			while (b != 0x02) {
				b = dataStream.read();
				if (b == -1)
					return null; // -1 indicate end of stream
			}

			byteBuffer = new StringBuffer();
		}

	}

	/**
	 * Always schedules a queue check 500 ms later, even when nothing was being sent, so the next
	 * message is handed over from the Timer thread.
	 */
	private synchronized void removeMsgBeingSent() {
		if (this.msgBeingSent != null) {

			outQueue.removeElement(this.msgBeingSent);

			listener.dm800ClientDebug("Removed " + this.msgBeingSent.toString() + " from the out queue.");

			this.msgBeingSent = null;
		}

		this.timer.schedule(new TimerTask() {
			public void run() {
				checkOutQueue();
			}
		}, 500);
	}

	/**
	 * Connection attempts repeat until one succeeds or stop is set. The first six failures each
	 * wait 10 s and later ones wait 60 s, so the seventh failure waits a minute.
	 */
	public void run() {
		listener.dm800ClientDebug("Starting socket read thread.");

		// Connect to server
		int connectionCounter = 0;
		while (!stop) {
			try {
				connectionCounter++;
				listener.dm800ClientDebug("Connecting...");
				socket = (SocketConnection) Connector.open("socket://" + address);
				is = socket.openInputStream();
				os = socket.openOutputStream();

				this.sender = new Sender(this, os);

				notifyConnectedEvent();
				break; // Leave connect loop and continue after it
			} catch (Exception ex) {

				if (!stop) // Only notify when not deliberately stopped
					notifyConnectionAttemptFailed(connectionCounter);

				if (!stop) {
					try {
						// Sleep for increasing time
						long delayMillis;
						if (connectionCounter <= 6) {
							// 10 s
							delayMillis = 10000;
						} else {
							// 1 min
							delayMillis = 60000;
						}

						Thread.sleep(delayMillis);
					} catch (InterruptedException ie) {
					}
				}
			}
		}

		// Only reached with stop set when disconnect ran during connecting; no disconnected event
		// is sent in that case.
		if (stop) {
			// Connection was stopped
			return;
		}

		DataInputStream dataStream = new DataInputStream(is);

		while (!stop) {
			try {

				byte[] byteBuffer = readXmlMessage(dataStream);

				if (byteBuffer != null) {

					listener.dm800ClientDebug("Received " + byteBuffer.length + "bytes");

					try {

						EventLog.addCompressedBuffer(byteBuffer);

						SttXmlParser parser = new SttXmlParser(byteBuffer);

						// **** Parse XML buffer
						parseXmlMessage(parser);

					} catch (IOException ex) {

						// Only an IOException from parsing is reported here and the session
						// continues. Other exceptions reach the outer handlers, which stop the
						// session.
						notifyClientError("Failed parsing XML.", ex);
					}

					System.gc(); // Buffers are no longer in use.

					// Each received frame restarts the keep-alive or inactivity timer, so the
					// timeout counts from the last received data.
					scheduleKeepAliveTimer();

				} else if (byteBuffer == null) { // End of stream

					listener.dm800ClientDebug("The socket stream ended.");
					// stop sets the flag, so the loop ends and the disconnected event follows.
					stop();
				}

			} catch (IOException ex) {

				if (!stop) {
					notifyClientError("Failed receiving data.", ex);

					stop();
				}

			} catch (Exception ex) {
				if (!stop) {
					notifyClientError("General read failure.", ex);

					// Don't reconnect
					stop();
				} else {
					notifyClientError("Unknown error", ex);
					// Don't reconnect
					stop();
				}
			}

		}

		listener.dm800ClientDebug("Stopped socket read thread.");

		notifyDisconnectedEvent();
	}

	/**
	 * Replaces any previous task. In keep-alive mode the task queues a KeepAliveRequest; otherwise
	 * it disconnects. The delay is in seconds, so a timeout of 30 becomes 30000 ms.
	 */
	private void scheduleKeepAliveTimer() {
		if (keepAliveTimerTask != null)
			keepAliveTimerTask.cancel();

		if (this.connectionMode == CONNECTION_MODE_KEEP_ALIVE) {
			keepAliveTimerTask = new TimerTask() {

				public final void run() {
					send(new KeepAliveRequest());
				}
			};

		} else // Default = Disconnect after some inactivity.
		{
			keepAliveTimerTask = new TimerTask() {
				public final void run() {
					if (!stop) // Maybe already stopped.
					{
						listener.dm800ClientDebug("Disconnecting due to inactivity.");

						disconnect();
					}
				}
			};
		}

		timer.schedule(keepAliveTimerTask, this.keepAliveTimeout * 1000);
	}

	private synchronized void cancelResponseTimer() {
		if (this.responseTimerTask != null) {
			try {
				this.responseTimerTask.cancel();
			} catch (Exception ex) {
				listener.dm800ClientError("Failed to cancel response timer.", ex);
			}
			this.responseTimerTask = null;
		}
	}

	/**
	 * Sets up a timer that re-sends the current msgBeingSent if no response is
	 * received before timeout.
	 */
	final synchronized void scheduleResponseTimer() {

		// Cancels any earlier task, so only one response timer is pending.
		cancelResponseTimer();

		responseTimerTask = new TimerTask() {

			public final void run() {

				if (msgBeingSent == null) {
					// Paranoia check
					msgResendCount = 0;
					return;
				}

				// With a retry limit of 2, the message is written up to three times, the first
				// send plus two resends, before the else branch gives up.
				if (msgResendCount < msgBeingSent.getMaxRetryCount()) {

					listener.dm800ClientDebug("Response timed out.");

					msgResendCount++;

					// The return value is ignored: if the Sender slot is busy this resend does not
					// happen, but the timer is still rearmed.
					sender.send(msgBeingSent);
					scheduleResponseTimer();

				} else {
					listener.dm800ClientDebug("Response timed out " + (msgResendCount + 1) + " times. Skipping msg.");

					msgResendCount = 0;

					msgBeingSent
							.onFailureOrTimeout();
					removeMsgBeingSent();

					listener.dm800ClientDebug("Disconnecting due to request failure.");
					// Giving up ends the whole session, and stop aborts the rest of the queue.
					disconnect();

				}

			}
		};

		// With no message in flight, the task is created but never scheduled.
		if (this.msgBeingSent != null) {
			this.timer.schedule(responseTimerTask, this.msgBeingSent.getTimeout());
		}
	}

	/**
	 * If no session is running, the message waits in the queue until run connects and
	 * notifyConnectedEvent hands it to the sender.
	 */
	public void send(OutgoingMessage msg) {
		msg.setSender(this);

		outQueue.addElement(msg);

		listener.dm800ClientDebug("Queued msg: " + msg.toString());

		if (this.stop) {
			connect();
		} else {
			checkOutQueue();
		}
	}

	private void sendAck(String msgId) {
		try {
			this.ack = new Ack(); // one for each Post: a queued Ack keeps its own msgId
			this.ack.msgId = msgId;
		} catch (NumberFormatException ex) {

		}

		send(this.ack);

	}

	/**
	 * Puts the message at the head, so it goes out next unless a Post or Request is already
	 * awaiting its reply.
	 */
	public void sendFirst(OutgoingMessage msg) {

		msg.setSender(this);

		outQueue.insertElementAt(msg, 0);

		listener.dm800ClientDebug("Queued first msg: " + msg.toString());

		if (this.stop) {
			connect();
		} else {
			checkOutQueue();
		}
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setConnectionMode(int connectionMode) {
		this.connectionMode = connectionMode;
	}

	/**
	 * Drops messages without calling onAbort, unlike stop.
	 */
	public void purgeOutQueue() {
		this.outQueue.removeAllElements();
	}

	/**
	 * Returns false when already stopped. Otherwise it sets the flag first so the read loop and
	 * timer tasks see it, calls onAbort on msgBeingSent and each queued message, cancels the
	 * timers, ends the Sender and closes the streams and socket.
	 */
	private boolean stop() {
		if (stop)
			return false;

		listener.dm800ClientDebug("Stopping socket read thread.");

		try {

			stop = true;

			// msgBeingSent leaves the queue here, so the loop below does not abort it a second
			// time.
			if (this.msgBeingSent != null) {
				try {
					this.msgBeingSent.onAbort();
				} catch (Exception ex) {
					listener.dm800ClientError("Exception in onFailureOrTimeout.", ex);
				}
				outQueue.removeElement(this.msgBeingSent);
				this.msgBeingSent = null;
			}
			this.msgResendCount = 0;

			for (int i = 0; i < outQueue.size(); i++) {
				OutgoingMessage msg = (OutgoingMessage) outQueue.elementAt(i);
				try {
					msg.onAbort();
				} catch (Exception ex) {
					listener.dm800ClientError("Exception in onAbort.", ex);
				}

			}
			this.outQueue.removeAllElements();

			cancelResponseMonitor();

			if (keepAliveTimerTask != null) {
				keepAliveTimerTask.cancel();
				keepAliveTimerTask = null;
			}

			if (this.sender != null) {
				this.sender.stopSender();
				this.sender = null;
			}

			if (is != null) {
				is.close();
				is = null;
			}

			if (os != null) {
				os.close();
				os = null;
			}

			if (socket != null) {
				socket.close();
				socket = null;
			}

		} catch (IOException ioe) {
			notifyClientError("Error while disconnecting.", ioe);
		}

		return true;
	}

}
