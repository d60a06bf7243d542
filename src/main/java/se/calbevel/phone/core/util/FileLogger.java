package se.calbevel.phone.core.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Class: FileLogger. <p>
 *
 * description: File logger allows to write out different debug levels to different debug areas. <p>
 */
public class FileLogger
{

    //
    // Log Levels.
    //
    public final static int DETAILED = 1;
    /**
     * Levels are ordered, and an entry is kept when its level is at least the area's level in
     * LogLevels.
     */
    public final static int INFO = 2;
    public final static int ERROR = 3;
    public final static int OFF = 4;

    //
    // Areas
    //
    public final static int AREA_BT = 0;
    /**
     * Areas index LogLevels. logMsg accepts only 0 to AREA_MISC, so it drops KEYLIST and LOGFILE
     * (5 and 6).
     */
    public final static int AREA_WEB = 1;
    public final static int AREA_XML = 2;
    public final static int AREA_DATA = 3;
    public final static int AREA_MISC = 4;


    //
    // Loggers
    //
    public final static int KEYLIST = 5;
    public final static int LOGFILE = 6;


    // Logger Level array.
    public static int[] LogLevels = new int[10];

    // Logger messages vector.
    public static Vector entries = new Vector();


    //
    // Constructor:
    //

    public FileLogger()
    {
    }


    //
    // Public Methods.
    //

    public void registerListener(FileLoggerListener l)
    {
    }

    /**
     * Method: logMsg. <p>
     *
     * @param msg  The message for the log entry.
     * @param area The area the entry belongs to.
     * @param logLevel The level of the entry.
     * @return void
     *         description: Insert a new log entry to the selected area.
     */
    public static void logMsg(String msg, int area, int logLevel)
    {
        if (area < 0 || area > AREA_MISC)
        {
            return;
        }

        // LogLevels starts as all 0, which is below DETAILED, so every area keeps every entry
        // until a level is set.
        if (LogLevels[area] == OFF)
        {
            return;
        }

        msg = Time.getShortTimeStamp() + msg;

        if (logLevel >= LogLevels[area])
        {
            int size = entries.size();
            // The oldest entry is dropped only once the size is over 300, so the vector never
            // holds more than 301 entries.
            if (size > 300)
            {
                entries.removeElementAt(0);
            }
            entries.addElement(msg + "\r\n");
        }
    }


    /**
     * Method: saveSettings. <p>
     * <p/>
     *
     * @return void
     *         <p/>
     *         description: Saves log level settings to record store.
     *         <p/>
     */
    public void saveSettings()
    {
        RecordStore rs = null;
        try
        {
            /*
             * Open the database, if no database exists, create a new one.
             */
            rs = RecordStore.openRecordStore("Calbevel_Log_Settings", true, RecordStore.AUTHMODE_PRIVATE, true);

            ByteArrayOutputStream data = new ByteArrayOutputStream();

            DataOutputStream ds = new DataOutputStream(data);

            // All ten levels are written as 4-byte ints, 40 bytes in all.
            for (int i = 0; i < 10; i++)
            {
                ds.writeInt(LogLevels[i]);
            }

            if (rs.getNumRecords() == 0)
            {
                rs.addRecord(data.toByteArray(), 0, data.toByteArray().length);
            }
            else
            {
                // This assumes the single record has ID 1, the first ID RecordStore assigns.
                rs.setRecord(1, data.toByteArray(), 0, data.toByteArray().length);
            }
        }
        catch (Exception ex)
        {

            // Failures are only printed, so the settings silently stay unsaved.
            System.err.println("Exception in saveSettings" + ex.toString());

        }
        finally
        {
            /* Close the database
             */
            try
            {
                // rs is still null if opening the store failed.
                if (rs != null)
                {
                    rs.closeRecordStore();
                }
            }
            catch (Exception ex)
            {
            }
        }
    }
}
