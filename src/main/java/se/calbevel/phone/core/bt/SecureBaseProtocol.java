/*
 * Frames and checks packets over a stream connection. Each packet starts with an eight-byte
 * header: the command, a 16-bit length that counts the header, four bytes of the ipCoder value of
 * the seed, and a checksum. A sender calls formatPacket, appends the body to the same buffer and
 * passes it to sendData. A receiver calls receiveData until validPacket stops returning
 * KErrNotReady. A valid packet also copies two of its header bytes into the seed, so the next
 * request's coder bytes depend on the last reply.
 */
package se.calbevel.phone.core.bt;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

import se.calbevel.phone.core.util.Data;
import se.calbevel.phone.core.util.FileLogger;

final class SecureBaseProtocol
{

	private StreamConnection conn;
	private byte[] seedBase;
	private InputStream inputStream;
	private OutputStream outputStream;
	private byte[] inBuffer;
	private boolean debug = false;
	private byte cmd;
	private byte resp_cmd;
	private int data_len;

	public SecureBaseProtocol(StreamConnection c, byte[] seed)
	{
		conn = c;
		seedBase = seed;
		try
		{
			inputStream = conn.openInputStream();
			outputStream = conn.openOutputStream();
		}
		catch (IOException e)
		{
			FileLogger.logMsg("SecureBaseProtocol" + e.toString(), FileLogger.AREA_BT, FileLogger.ERROR);
		}
		inBuffer = new byte[1024];
	}

	public void clearBuffer()
	{
		try
		{
			int av;

			// Discards bytes already available, so a late part of an earlier reply is not read as
			// the start of the next one.
			if ((av = inputStream.available()) > 0)
				inputStream.skip(av);
		}
		catch (Exception e)
		{
			FileLogger.logMsg("clearBuffer() " + e.toString(), FileLogger.AREA_BT, FileLogger.ERROR);
		}
	}

	/**
	 * Writes the packet header (command, length, ip coder bytes and header
	 * checksum) into the given buffer.
	 *
	 * @param txBuffer
	 * @param command
	 * @param packet_len
	 */
	public void formatPacket(
		ByteArrayOutputStream txBuffer,
		byte command,
		int packet_len)
	{
		int i, hsum = 0;
		byte[] data;

		txBuffer.reset();

		// Header layout: command at 0, length low then high byte at 1 and 2, coder bytes at 3 to
		// 6, checksum at 7. A length of 300 gives 0x2C then 0x01.
		txBuffer.write(command);

		// low byte
		txBuffer.write((byte) (packet_len & 0x00ff));

		// high byte
		txBuffer.write((byte) ((packet_len & 0xff00) >> 8));

		// Recomputed for each packet from the current seed, so the value changes once validPacket
		// replaces seed bytes 8 and 9. Only the low 32 bits are written.
		long ip = ipCoder(seedBase);

		// ip coder byte0
		txBuffer.write((byte) (ip & 0x000000000ff));

		// ip coder byte1
		txBuffer.write((byte) ((ip & 0x00000000ff00) >> 8));

		// ip coder byte2
		txBuffer.write((byte) ((ip & 0x0000ff0000) >> 16));

		// ip coder byte3
		txBuffer.write((byte) ((ip & 0xffff000000L) >> 24));

		data = txBuffer.toByteArray();
		// Calculate the header checksum (first 7 bytes)
		for (i = 0; i < POS_CHK; i++)
			hsum += data[i];

		// The checksum closes the header, so the body must be written after this call.
		txBuffer.write((byte) (hsum % 256));
	}

	/**
	 * For each seed byte, taken as 0 to 255, adds the byte plus its square times (j+9)(j+7). Bytes
	 * 1 and 2 give 1 + 1*9*7 = 64, then 64 + 2 + 4*10*8 = 386.
	 */
	public static long ipCoder(byte[] seed_base)
	{
		int j, len;
		long res = 0L;

		len = seed_base.length;
		for (j = 0; j < len; j++)
		{
			int seed;

			seed = seed_base[j];
			if (seed < 0)
				seed += 256;

			res = (long) seed + res + (long) seed * (long) seed * (j + 9) * (j + 7);
		}
		return res;
	}

	public void sendData(ByteArrayOutputStream atxBuffer)
	{
		try
		{
			outputStream.write(atxBuffer.toByteArray());
			outputStream.flush();
		}
		catch (IOException e)
		{
			FileLogger.logMsg("Send exception: " + e.toString(), FileLogger.AREA_BT, FileLogger.ERROR);
		}
		if (debug)
		{
			FileLogger.logMsg(
				"Sent " + Integer.toString(atxBuffer.size()) + " bytes ",
				FileLogger.AREA_BT,
				FileLogger.DETAILED);
			byte[] data = atxBuffer.toByteArray();
			FileLogger.logMsg(Util.bufferToHex(data, data.length), FileLogger.AREA_BT, FileLogger.DETAILED);
		}
	}

	/**
	 * One blocking read of up to 1024 bytes, appended to the buffer; a packet may take several
	 * calls.
	 */
	public void receiveData(ByteArrayOutputStream arxBuffer) throws Exception
	{
		int len;

		len = inputStream.read(inBuffer);
		if (len > 0)
			arxBuffer.write(inBuffer, 0, len);
	}

	public static int packetLen(byte[] data)
	{
		return Data.byteToInt(data, POS_LEN_LSB);
	}

	public int validPacket(ByteArrayOutputStream arxBuffer)
	{
		byte[] data;
		int crc_recv, crc;
		int offset, data_len;
		int i;

		offset = 0;
		data_len = arxBuffer.size();
		// Fewer than HEADER_SIZE bytes, or fewer than the length field, means the packet is
		// incomplete and the caller should read more.
		if (data_len < HEADER_SIZE)
			return KErrNotReady;
		data = arxBuffer.toByteArray();

		int packetl = packetLen(data);
		if (data_len < packetl)
			return KErrNotReady;

		// The first seven bytes are summed as unsigned values, and the sum modulo 256 must equal
		// byte 7.
		crc = 0;
		// Calculate the header checksum (first 7 bytes)
		for (i = 0; i < POS_CHK; i++)
			crc += (data[i] & 0x00FF);
		// Get the checksum field
		crc_recv = data[POS_CHK] & 0x00FF;
		if ((crc % 256) != crc_recv)
			return KErrCorrupt;

		// resp_cmd is the first byte after the header. data_len counts the body after that byte,
		// so a length of 20 gives 11.
		cmd = data[offset + POS_CMD];
		resp_cmd = data[offset + POS_CMD + HEADER_SIZE]; //for the respons package, first byte is the same
		this.data_len = packetl - HEADER_SIZE - 1; //the msg body
		// These received header bytes become the seed tail used by the next formatPacket.
		seedBase[8] = data[POS_C_R];
		seedBase[9] = data[POS_C_R + 1];

		if (debug)
			FileLogger.logMsg(Util.bufferToHex(data, data.length), FileLogger.AREA_BT, FileLogger.DETAILED);

		return KErrNone;
	}

	/**
	 * Names commands for debug logs only; any other code, PDU_ACK and PDU_NACK included, gives
	 * "Unknown PDU".
	 */
	public static String cmdString(byte cmd)
	{
		switch (cmd)
		{
			case PDU_SW_VERSION :
				return "PDU_SW_VERSION";
			case PDU_LOGIN :
				return "PDU_LOGIN";
			case PDU_HEARTBEAT :
				return "PDU_HEARTBEAT";
			case PDU_READ_MEM :
				return "PDU_READ_MEM";
			case PDU_WRITE_MEM :
				return "PDU_WRITE_MEM";
			case PDU_LOGOUT :
				return "PDU_LOGOUT";
			case PDU_CONTROL_LOCK_DELAYED :
				return "PDU_CONTROL_LOCK_DELAYED";
			default :
				return "Unknown PDU";
		}
	}

	public void stopProtocol()
	{
		try
		{
			inputStream.close();
			outputStream.close();
		}
		catch (Exception e)
		{
			FileLogger.logMsg(
				"Stop BaseProtocol " + e.toString(),
				FileLogger.AREA_BT,
				FileLogger.ERROR);
		}
	}

	public byte getCmd()
	{
		return cmd;
	}

	public byte getRespCmd()
	{
		return resp_cmd;
	}

	public int getDataLen()
	{
		return data_len;
	}

	public void setDebug(boolean flag)
	{
		debug = flag;
	}

	// ----------
	// Public constants
	public static final int HEADER_SIZE = 8;
	public static final int POS_CMD = 0;
	public static final int POS_LEN_LSB = POS_CMD + 1;
	public static final int POS_C_R = POS_CMD + 5;
	public static final int POS_CHK = POS_CMD + 7;
	public static final byte PDU_NACK = (byte) 0x7f;
	public static final byte PDU_ACK = (byte) 0x80;
	public static final byte PDU_SW_VERSION = (byte) 0x11;
	public static final byte PDU_LOGIN = (byte) 0x19;
	public static final byte PDU_WRITE_MEM = (byte) 0x36;
	public static final byte PDU_READ_MEM = (byte) 0x37;
	public static final byte PDU_HEARTBEAT = (byte) 0x42;
	public static final byte PDU_LOGOUT = (byte) 0x44;
	public static final byte PDU_CONTROL_LOCK_DELAYED = (byte) 0x46;

	/**
	 * Results of validPacket, which returns only KErrNone, KErrNotReady or KErrCorrupt.
	 */
	public static final int KErrNone = 0;
	public static final int KErrNotReady = (KErrNone - 1);
	public static final int KErrCorrupt = (KErrNone - 2);
	public static final int KErrTimeout = (KErrNone - 3);
}
