/*
 * Keeps a bounded in-memory log as a doubly linked list with the newest entry at the head, and the
 * shared instance holds 30 entries. The static add and addError feed addLogEntry, which stamps the
 * entry with the time, prints it to standard output, links it in front and drops the oldest entry
 * once the cap is passed. The loggingEnabled flag gates storage, and extraDebuggingEnabled gates
 * the dump of gzip-compressed buffers.
 */
package se.jalrizo.mobile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

import se.jalrizo.mobile.util.CalendarUtil;
import se.jalrizo.mobile.util.GZIPInputStream;
import se.jalrizo.mobile.util.StringUtil;

public class EventLog
{

	static boolean extraDebuggingEnabled = false;
	static EventLog eventLog = null;
	static boolean loggingEnabled = true;

	public static void enableExtraDebugging(boolean enable)
	{
		extraDebuggingEnabled = enable;
	}

	/**
	 * Created lazily on first use with a capacity of 30, without synchronization.
	 */
	public static EventLog getInstance()
	{
		if (eventLog == null)
			eventLog = new EventLog(30);
		return eventLog;
	}

	/**
	 * The stack trace prints even when logging is off. When logging is on, a second entry holds
	 * the exception class name and its message.
	 */
	public static void addError(String msg, Throwable t)
	{
		if (t != null)
			t.printStackTrace();

		if (loggingEnabled)
		{
			getInstance().addLogEntry(msg);
			if (t != null)
				getInstance().addLogEntry(formatException(t));
		}
	}

	private static String formatException(Throwable t)
	{
		StringBuffer sb = new StringBuffer();

		sb.append(StringUtil.getClassName(t.getClass()));

		if (t.getMessage() != null)
		{
			sb.append(": "); //$NON-NLS-1$
			sb.append(t.getMessage());
		}

		return sb.toString();
	}

	public static void add(String msg)
	{
		if (loggingEnabled)
			getInstance().addLogEntry(msg);
	}

	class Entry
	{
		Entry nextEntry;
		Entry prevEntry;
		String str;

		/**
		 * Links itself to both neighbours, so new Entry(firstEntry, null, s) both creates the
		 * entry and prepends it.
		 */
		Entry(Entry nextEntry, Entry prevEntry, String str)
		{
			this.nextEntry = nextEntry;
			this.prevEntry = prevEntry;
			this.str = str;

			if (nextEntry != null)
				nextEntry.prevEntry = this;

			if (prevEntry != null)
				prevEntry.nextEntry = this;
		}
	}

	/**
	 * firstEntry is the newest entry and lastEntry is the oldest.
	 */
	int entryCount = 0;
	Entry firstEntry;
	Entry lastEntry;
	int maxEntryCount;

	public EventLog(int maxEntryCount)
	{
		this.entryCount = 0;
		this.maxEntryCount = maxEntryCount;
	}

	public synchronized void addLogEntry(String str)
	{
		if (loggingEnabled)
		{
			StringBuffer sb = new StringBuffer(CalendarUtil.getTimeString());
			sb.append(": "); //$NON-NLS-1$
			sb.append(str);

			str = sb.toString();
			System.out.println(str);

			// The count rises before the cap check. With a maximum of 30, the 31st entry makes it
			// 31, the tail is dropped and it returns to 30.
			entryCount++;

			if (lastEntry == null)
				firstEntry = lastEntry = new Entry(null, null, str);
			else
			{
				if (entryCount > maxEntryCount)
				{
					entryCount--;
					// Unlinks the oldest entry by cutting it off its predecessor and moving the
					// tail back one step.
					lastEntry.prevEntry.nextEntry = null;
					lastEntry = lastEntry.prevEntry;
				}

				firstEntry = new Entry(firstEntry, null, str);
			}
		}
	}

	/**
	 * Walks from tail to head, so the oldest entries come first. This method is not synchronized.
	 */
	public Vector getEntryStrings()
	{
		Vector v = new Vector(this.entryCount);

		Entry e = lastEntry;

		while (e != null)
		{
			v.addElement(e.str);
			e = e.prevEntry;
		}

		return v;
	}

	/**
	 * Walks from head to tail, so the newest entries come first.
	 */
	public Vector getEntryStringsReversed()
	{
		Vector v = new Vector(this.entryCount);

		Entry e = firstEntry;

		while (e != null)
		{
			v.addElement(e.str);
			e = e.nextEntry;
		}

		return v;
	}

	public synchronized String toString()
	{
		return StringUtil.join(getEntryStrings(), "<br/>");
	}

	public static void addCompressedBuffer(byte[] byteBuffer)
	{
		// Nothing is stored in the log. The decoded UTF-8 text is printed to standard output in
		// chunks of up to 500 characters, and a decoding failure becomes an error entry.
		if (!extraDebuggingEnabled)
			return;

		try
		{
			InputStreamReader inputStreamReader = new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(
				byteBuffer)), "UTF-8");

			System.out.println("Uncompressed stream data:");

			char[] tmpBuf = new char[500];
			int result = 0;

			while (true)
			{
				result = inputStreamReader.read(tmpBuf);

				if (result == -1)
					break;

				String s = new String(tmpBuf, 0, result);

				System.out.print(s);
			}

			inputStreamReader.close();
		}
		catch (IOException ex)
		{
			addError("Failed uncompressing stream.", ex);
		}
	}
}
