/*
 * Runs a Bluetooth serial server that an external tag reader connects to, and reads one tag UID
 * from it. StartAndListen must succeed before connectAndGetUID is called. connectAndGetUID sends a
 * three-byte connect command up to 20 times and parses each reply for a UID. It then sends a
 * switch-off byte and closes the connection. All traffic goes through the MyMaxBtManager and is
 * logged to EventLog.
 */
package se.jalrizo.mobile.tag.mymax;

import java.io.IOException;

import se.jalrizo.mobile.EventLog;

public class MyMaxServer {
	
	private MyMaxBtManager btManager;
	public MyMaxServer() {
		btManager = new MyMaxBtManager();
	}
	
	private String BT_URL = new String("btspp://localhost:0000110100001000800000805F9B34FB;name=MyMaxMID");
	public static final byte EXTERNAL_CONNECT = (byte) 0xc3;
	private final byte MIFARE = 2;
	private final byte AFI = 0;
	private static final byte SWITCH_OFF = (byte) 0xac;
	
	private static int MYMAX_MAX_RECEIVER_BUFFER_SIZE = 66;
	
	
	public String connectAndGetUID() throws IOException {
		String uid = null;
		// The loop stops at the first reply that yields a UID; if none does, uid stays null but
		// the switch-off and close below still run.
		for (int i = 0; i < 20; i++) {
			byte[] CONNECT_CMD = new byte[] {EXTERNAL_CONNECT, MIFARE, AFI};
			sendData(CONNECT_CMD);
			byte[] response = receiveData();
			// A reply counts only if it starts with 'a'; byte 2 holds the UID length and the UID
			// follows from index 3, e.g. a 7-byte reply with length 4 gives the hex of bytes 3 to
			// 6.
			if (response != null && response.length > 2 && response[0] == 'a') {
				int uidLength = response[2];
				if (uidLength >= 0 && 3 + uidLength <= response.length) {
					uid = getHex(response, 3, 3 + uidLength);
					break;
				}
			}
		}
		// These run only when the loop ends normally; an IOException from sendData or receiveData
		// propagates before them.
		byte[] SWITCH_OFF_CMD = {SWITCH_OFF};
		btManager.SendData(SWITCH_OFF_CMD);
		btManager.CloseConnection();
		return uid;
	}
	
	/**
	 * Blocks until a client connects; creation or wait errors are logged and reported as false
	 * rather than thrown.
	 */
	public boolean StartAndListen() throws IOException{
		try {
			btManager.CreateServer(BT_URL);
			btManager.WaitForConnection();		
		} catch (IOException ex) {
			EventLog.addError("Failed to create and listen.", ex);
			return false;
		}

		return true;
	}


		
	
	private void sendData(byte[] cmd) throws IOException {
		EventLog.add("Sending to external tag: " + getHex(cmd, 0, cmd.length));
		btManager.SendData(cmd);
		EventLog.add("Finished sending.");
	}
	
	/**
	 * Reads once into a 66-byte buffer and returns only the received prefix; a size of zero or
	 * less returns null, which connectAndGetUID treats as a failed try.
	 */
	private byte[] receiveData() throws IOException  {
		byte[] answer = new byte[MYMAX_MAX_RECEIVER_BUFFER_SIZE];
		EventLog.add("Waiting for response...");
		int size = btManager.ReceiveData(answer);
		byte[] tmp = null;
		if (size > 0) {
			tmp = new byte[size];
			for (int i = 0; i < size; i++) {
				tmp[i] = answer[i];
			}
			EventLog.add("Received response: " + getHex(tmp, 0, tmp.length));
		}else {
			EventLog.add("Received empty response.");
		}
		return tmp;
	}
	private static final String HEXES = "0123456789abcdef";
	/**
	 * Writes two lowercase hex digits per byte of raw from start up to but not including stop,
	 * e.g. byte 0xC3 gives "c3"; a null array gives null.
	 */
	private static String getHex(byte[] raw, int start, int stop) {
		if (raw == null) {
			return null;
		}
		final StringBuffer hex = new StringBuffer(2 * stop - start);
		for (int i = start; i < stop; i++) {
			final byte b = raw[i];
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(
					HEXES.charAt((b & 0x0F)));
		}
		return hex.toString();
	}
	

}
