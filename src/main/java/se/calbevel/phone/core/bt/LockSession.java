/*
 * Runs one command-and-reply exchange at a time over an open stream connection, on its own thread.
 * A caller stores any request body with sendData and starts the exchange with sendCommand. On the
 * listener's done callback it can read the reply body with receive. Between commands the thread
 * sleeps in client(). Each wake-up sends the request for activeCmd through SecureBaseProtocol,
 * reads until a whole packet arrives and reports the result. close() ends the loop and the
 * connection.
 */
package se.calbevel.phone.core.bt;

import java.io.ByteArrayOutputStream;

import javax.microedition.io.StreamConnection;

import se.calbevel.phone.core.data.Model;
import se.calbevel.phone.core.util.FileLogger;

final class LockSession implements Runnable
{
	private SecureProtocolListener listener;
	private StreamConnection conn;
	private Model model;
	private String remoteAddress;
	private byte[] localAddress;
	/**
	 * Shared by reference with the SecureBaseProtocol built below: bytes 0 to 7 come from the two
	 * addresses here, and validPacket rewrites bytes 8 and 9 from each reply.
	 */
	private byte[] seedBase = new byte[10];
	private SecureBaseProtocol baseProtocol;
	private ByteArrayOutputStream txBuffer;
	private ByteArrayOutputStream rxBuffer;

	private Thread protocolThread;
	private boolean sessionActive = true;
	private boolean debug = false;

	/**
	 * Request body for the next command: set by sendData and dropped once that command's request
	 * is sent.
	 */
	private byte[] in_data;
	private byte activeCmd;

	public LockSession(
		SecureProtocolListener li,
		Model m,
		StreamConnection c,
		String remAddr)
	{
		listener = li;
		model = m;
		conn = c;
		remoteAddress = remAddr;
		// Both addresses are hex strings that must give at least six bytes, since bytes 2 to 5 of
		// each are copied into the seed.
		localAddress = Util.hexToByteArray(model.getLocalBTAddress());
		byte[] remoteAddr = Util.hexToByteArray(remoteAddress);
		seedBase[0] = localAddress[2];
		seedBase[1] = localAddress[3];
		seedBase[2] = localAddress[4];
		seedBase[3] = localAddress[5];
		seedBase[4] = remoteAddr[2];
		seedBase[5] = remoteAddr[3];
		seedBase[6] = remoteAddr[4];
		seedBase[7] = remoteAddr[5];
		seedBase[8] = 0x00;
		seedBase[9] = 0x00;
		FileLogger.logMsg("After seedBase ", FileLogger.AREA_BT, FileLogger.INFO);
		baseProtocol = new SecureBaseProtocol(conn, seedBase);
		rxBuffer = new ByteArrayOutputStream();
		txBuffer = new ByteArrayOutputStream();
		protocolThread = new Thread(this);
		protocolThread.start();
	}

	public void run()
	{
		client();
	}

	/**
	 * The thread holds the monitor except while in wait(). A sendCommand that arrives mid-exchange
	 * therefore blocks in its synchronized block until this thread waits again.
	 */
	private synchronized void client()
	{
		if (debug)
			FileLogger.logMsg("In client() ", FileLogger.AREA_BT, FileLogger.DETAILED);

		while (sessionActive == true)
		{
			try
			{
				wait();
			}
			catch (InterruptedException ie)
			{
				if (sessionActive)
					FileLogger.logMsg(
						"Unexpected interruption: " + ie,
						FileLogger.AREA_BT,
						FileLogger.ERROR);
				return;
			}
			//Now we are executing the client
			{
				int r = SecureBaseProtocol.KErrNotReady;

				// Each exchange starts with an empty receive buffer and no stale input, so the
				// length check sees only this reply.
				rxBuffer.reset();
				baseProtocol.clearBuffer();
				executeClientCmd(activeCmd);
				in_data = null; // sent once: a later command carries only the data set for it
				// KErrNotReady means less than a full packet has arrived, so more is read. A good
				// packet or a checksum error ends the loop.
				while (r == SecureBaseProtocol.KErrNotReady && sessionActive)
				{
					try
					{
						baseProtocol.receiveData(rxBuffer);
						r = baseProtocol.validPacket(rxBuffer);
						if (r == SecureBaseProtocol.KErrNone)
						{
							handleClientResponse(rxBuffer.toByteArray());
							// A reply whose command byte is not PDU_ACK is reported as a failure,
							// with that byte as the error code.
							if (baseProtocol.getCmd() == SecureBaseProtocol.PDU_ACK)
							{
								listener.handleCommandDone(activeCmd);
							}
							else
							{
								listener.handleCommandFailed(activeCmd, baseProtocol.getCmd());
							}
						}
						else if (r == SecureBaseProtocol.KErrCorrupt)
						{
							listener.handleCommandFailed(activeCmd, SecureBaseProtocol.KErrCorrupt);
						}
					}
					catch (Exception e)
					{
						FileLogger.logMsg(
							"Exception e " + e.toString(),
							FileLogger.AREA_BT,
							FileLogger.ERROR);
						// After close() the flag is already false, so the exception caused by the
						// closed streams ends the session without a failure callback.
						if (sessionActive)
						{
							listener.handleCommandFailed(activeCmd, baseProtocol.getCmd());
						}
						sessionActive = false;
					}
				}
				continue;
			}
		}
	}

	/**
	 * Sends the request packet for the given command.
	 *
	 * @param cmd
	 */
	private void executeClientCmd(byte cmd)
	{
		switch (cmd)
		{
			case SecureBaseProtocol.PDU_SW_VERSION :
				pduSWVersionReq();
				break;
			case SecureBaseProtocol.PDU_LOGIN :
				pduLoginReq();
				break;
			case SecureBaseProtocol.PDU_WRITE_MEM :
				pduWriteMem();
				break;
			case SecureBaseProtocol.PDU_READ_MEM :
				pduReadMem();
				break;
			case SecureBaseProtocol.PDU_HEARTBEAT :
				pduHeartBeat();
				break;
			case SecureBaseProtocol.PDU_LOGOUT :
				pduLogoutReq();
				break;
			case SecureBaseProtocol.PDU_CONTROL_LOCK_DELAYED :
				pduCtrlLockDelayed();
				break;
			// These codes have no request method of their own: they send the header plus whatever
			// body sendData set, or none.
			case 0x1D :
			case 0x2F :
			case 0x43 :
			case 0x47 :
			case 0x48 :
			case 0x49 :
				pduHeaderAndData(cmd);
				break;
			default :
				activeCmd = 0x14;
				break;
		}
		if (debug)
			FileLogger.logMsg(
				"> " + SecureBaseProtocol.cmdString(activeCmd) + "_REQ",
				FileLogger.AREA_BT,
				FileLogger.INFO);
	}

	private void handleClientResponse(byte[] data)
	{
		if (debug)
		{
			if (baseProtocol.getCmd() == SecureBaseProtocol.PDU_ACK)
				// The PDU command has succeffully executed
				FileLogger.logMsg(
					"< " + SecureBaseProtocol.cmdString(baseProtocol.getRespCmd()) + "_ACK",
					FileLogger.AREA_BT,
					FileLogger.INFO);
			else
				FileLogger.logMsg(
					"< "
						+ SecureBaseProtocol.cmdString(baseProtocol.getRespCmd())
						+ "_NACK",
					FileLogger.AREA_BT,
					FileLogger.INFO);
		}
	}

	/**
	 * The flag is cleared before the streams close, so the reading loop stops without reporting a
	 * failure. The interrupt at the end reaches a thread waiting for its next command.
	 */
	public void close()
	{
		sessionActive = false;
		if (debug)
			FileLogger.logMsg("StopProtocol", FileLogger.AREA_BT, FileLogger.DETAILED);
		baseProtocol.stopProtocol();
		try
		{
			conn.close();
		}
		catch (Exception e)
		{
			FileLogger.logMsg(
				"StopProtocol exc: " + e.toString(),
				FileLogger.AREA_BT,
				FileLogger.ERROR);
		}
		protocolThread.interrupt(); // ends its wait for a next command
		FileLogger.logMsg("In StopProtocol", FileLogger.AREA_BT, FileLogger.DETAILED);
	}

	/** Whether the session is open: not closed, and its thread not ended by a failure. */
	public boolean isActive()
	{
		return sessionActive;
	}

	/**
	 * Sends a login request carrying the local address and the login data.
	 */
	private void pduLoginReq()
	{
		// The length counts the header, the six local address bytes and the login data. sendData
		// must come first, since in_data's length is read here.
		baseProtocol.formatPacket(
			txBuffer,
			SecureBaseProtocol.PDU_LOGIN,
			SecureBaseProtocol.HEADER_SIZE + 6 + in_data.length);
		try
		{
			txBuffer.write(localAddress);
			txBuffer.write(in_data);
		}
		catch (Exception e)
		{
			FileLogger.logMsg(
				"pduLoginReq Stream exception: " + e.toString(),
				FileLogger.AREA_BT,
				FileLogger.ERROR);
		}
		baseProtocol.sendData(txBuffer);
	}

	/**
	 * Heartbeat, logout and version requests carry no body, so their length is HEADER_SIZE alone.
	 */
	private void pduHeartBeat()
	{
		baseProtocol.formatPacket(
			txBuffer,
			SecureBaseProtocol.PDU_HEARTBEAT,
			SecureBaseProtocol.HEADER_SIZE);
		baseProtocol.sendData(txBuffer);
	}

	private void pduCtrlLockDelayed()
	{
		baseProtocol.formatPacket(
			txBuffer,
			SecureBaseProtocol.PDU_CONTROL_LOCK_DELAYED,
			9);
		try
		{
			txBuffer.write(in_data);
		}
		catch (Exception e)
		{
			FileLogger.logMsg(
				"pduCtrlLockDelayed Stream exception: " + e.toString(),
				FileLogger.AREA_BT,
				FileLogger.INFO);
		}
		baseProtocol.sendData(txBuffer);

	}

	/**
	 * Read and write requests send in_data as the whole body, so sendData must be called before
	 * the command.
	 */
	private void pduReadMem()
	{
		baseProtocol.formatPacket(
			txBuffer,
			SecureBaseProtocol.PDU_READ_MEM,
			SecureBaseProtocol.HEADER_SIZE + in_data.length);
		try
		{
			txBuffer.write(in_data);
		}
		catch (Exception e)
		{
			FileLogger.logMsg(
				"pduReadMem Stream exception: " + e.toString(),
				FileLogger.AREA_BT,
				FileLogger.ERROR);
		}
		baseProtocol.sendData(txBuffer);
	}

	private void pduWriteMem()
	{
		baseProtocol.formatPacket(
			txBuffer,
			SecureBaseProtocol.PDU_WRITE_MEM,
			SecureBaseProtocol.HEADER_SIZE + in_data.length);
		try
		{
			txBuffer.write(in_data);
		}
		catch (Exception e)
		{
			FileLogger.logMsg(
				"pduWriteMem Stream exception: " + e.toString(),
				FileLogger.AREA_BT,
				FileLogger.ERROR);
		}
		baseProtocol.sendData(txBuffer);
	}

	/** The header, then the data set for this command, if any. */
	private void pduHeaderAndData(byte cmd)
	{
		// An unset body is sent as zero bytes, giving a header-only packet.
		byte[] data = (in_data == null) ? new byte[0] : in_data;
		baseProtocol.formatPacket(txBuffer, cmd, SecureBaseProtocol.HEADER_SIZE + data.length);
		txBuffer.write(data, 0, data.length);
		baseProtocol.sendData(txBuffer);
	}

	private void pduLogoutReq()
	{
		baseProtocol.formatPacket(
			txBuffer,
			SecureBaseProtocol.PDU_LOGOUT,
			SecureBaseProtocol.HEADER_SIZE);
		baseProtocol.sendData(txBuffer);
	}

	private void pduSWVersionReq()
	{
		baseProtocol.formatPacket(
			txBuffer,
			SecureBaseProtocol.PDU_SW_VERSION,
			SecureBaseProtocol.HEADER_SIZE);
		baseProtocol.sendData(txBuffer);
	}

	public void sendCommand(byte cmd)
	{
		activeCmd = cmd;
		synchronized (this)
		{
			notify();
		}
	}

	public byte getCommand()
	{
		return activeCmd;
	}

	/**
	 * Copies the reply body out of the last packet, skipping the eight header bytes and the
	 * response command byte and dropping trailingBytes from the end. With a length field of 20,
	 * getDataLen is 11, so receive(2) returns the 9 bytes at indexes 9 to 17.
	 */
	public byte[] receive(int trailingBytes)
	{
		int dataLen = baseProtocol.getDataLen() - trailingBytes;
		byte[] out;
		byte[] inBytes = rxBuffer.toByteArray();
		out = new byte[dataLen];
		for (int i = 0; i < dataLen; i++)
		{
			out[i] = inBytes[i + SecureBaseProtocol.HEADER_SIZE + 1];
		}
		return out;
	}

	/**
	 * Only the reference is kept; the array is written out when the next command's request is
	 * sent.
	 */
	public void sendData(byte[] data)
	{
		in_data = data;
	}

}
