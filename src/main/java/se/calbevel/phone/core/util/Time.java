package se.calbevel.phone.core.util;

import java.util.Calendar;
import java.util.Date;

/**<p>
 * Class Time for utilities dealing with time.<p>
 */
public class Time
{

    /**
     * Method getShortTimeStamp()<p>
     *
     * @return String
     *         description: Returns a current time stamp (mm:ss.mmm) in a string based on current time.<p>
     */
    public static String getShortTimeStamp()
    {
        StringBuffer timeStamp = new StringBuffer();

        // Get the current time.
        long time = System.currentTimeMillis();

        // Convert the time to a date.
        Date date = new Date(time);

        // Get a instance of a calendar.
        Calendar calendar = Calendar.getInstance();

        // Set the calendar to the current time.
        calendar.setTime(date);

        // The hour is omitted: minute 7, second 5 and 42 ms give "07:05.042 ". The trailing space
        // separates the stamp from the message that logMsg appends.
        int min = calendar.get(Calendar.MINUTE);

        if (min < 10)
        {
            timeStamp.append("0");
        }
        timeStamp.append(Integer.toString(min));
        timeStamp.append(":");

        int sec = calendar.get(Calendar.SECOND);

        if (sec < 10)
        {
            timeStamp.append("0");
        }
        timeStamp.append(Integer.toString(sec));
        timeStamp.append(".");

        int msec = calendar.get(Calendar.MILLISECOND);
				
        // Milliseconds are padded to three digits: 5 gives "005" and 42 gives "042".
        if (msec < 10)
        {
            timeStamp.append("00");
        }
        else if ( msec < 100 )
        {
            timeStamp.append("0");
        }
		
        timeStamp.append(Integer.toString(msec));
        timeStamp.append(" ");
		
        return timeStamp.toString();
    }


    /**
     * Method getTime() <p>
     *
     * @return byte[] byte array of time
     * description: Returns the current time as a byte array of
     * year (two digits), month, day, hour (0-23), minute and second.<p>
     */
    public static byte[] getTime()
    {
        byte[] timeBytes = new byte[6];

        // Get the current time.
        long time = System.currentTimeMillis();

        // Convert the time to a date.
        Date date = new Date(time);

        // Get a instance of a calendar.
        Calendar calendar = Calendar.getInstance();

        // Set the calendar to the current time.
        calendar.setTime(date);

        // Only the last two digits of the year are kept, so the value fits a byte. The byte order
        // is year, month, day, hour, minute, second, and compareTime relies on it.
        timeBytes[0] = (byte) (calendar.get(Calendar.YEAR) % 100);
        timeBytes[1] = (byte) (calendar.get(Calendar.MONTH) + 1); // January is month 0, this makes -> month 1
        timeBytes[2] = (byte) calendar.get(Calendar.DATE);
        int ampm = calendar.get(Calendar.AM_PM);
        int hour = calendar.get(Calendar.HOUR);
        // HOUR runs from 0 to 11, with noon and midnight both 0. Adding 12 for PM gives 0 to 23: 3
        // PM gives 15 and noon gives 12.
        timeBytes[3] = (byte) (ampm == Calendar.PM ? hour + 12 : hour);
        timeBytes[4] = (byte) calendar.get(Calendar.MINUTE);
        timeBytes[5] = (byte) calendar.get(Calendar.SECOND);

        return timeBytes;
    }


    /**
     * Method: getTimeStamp(). <p>
     *
     * @return String returns a time stamp in format yyyy-mm-dd hh:mm:ss or yyyy-mm-dd hh:mm:ss.mmm if boolean parameter is true
     * @param withMillis with or without millis
     *        description: Returns a current time stamp (with or without millis) in a string based on current data and time.
     */
    public static String getTimeStamp(boolean withMillis)
    {
        StringBuffer timeStamp = new StringBuffer();

        // Get the current time.
        long time = System.currentTimeMillis();

        // Convert the time to a date.
        Date date = new Date(time);

        // Get a instance of a calendar.
        Calendar calendar = Calendar.getInstance();

        // Set the calendar to the current time.
        calendar.setTime(date);

        // The year is written in full, unpadded, unlike the two-digit year in getTime.
        timeStamp.append(Integer.toString(calendar.get(Calendar.YEAR))).append("-");
        int month = calendar.get(Calendar.MONTH) + 1;
        if (month < 10)
        {
            timeStamp.append("0");
        }
        timeStamp.append(Integer.toString(month)).append("-");
        int dayofmonth = calendar.get(Calendar.DAY_OF_MONTH);
        if (dayofmonth < 10)
        {
            timeStamp.append("0");
        }
        timeStamp.append(Integer.toString(dayofmonth)).append(" ");
        int ampm = calendar.get(Calendar.AM_PM);
        int hour = calendar.get(Calendar.HOUR);
        // This converts to 0 to 23 in the same way as getTime, so 3 PM gives 15.
        hour = (ampm == Calendar.PM ? hour + 12 : hour);
        if (hour < 10)
        {
            timeStamp.append("0");
        }
        timeStamp.append(Integer.toString(hour)).append(":");
        int min = calendar.get(Calendar.MINUTE);
        if (min < 10)
        {
            timeStamp.append("0");
        }
        timeStamp.append(Integer.toString(min)).append(":");
        int sec = calendar.get(Calendar.SECOND);
        if (sec < 10)
        {
            timeStamp.append("0");
        }
        timeStamp.append(Integer.toString(sec));

        // Milliseconds are added only on request, padded to three digits: "…:05.042".
        if (withMillis)
        {
            timeStamp.append(".");
            int msec = calendar.get(Calendar.MILLISECOND);
            if (msec < 10)
            {
                timeStamp.append("00");
            }
            else if (msec < 100)
            {
                timeStamp.append("0");
            }
		
            timeStamp.append(Integer.toString(msec));
        }
		

        return timeStamp.toString();
    }
    
    
    /**
     * Method compareTime(byte[] time1,byte[] time2)  <p> -1 time1 older, 0 equal, 1 time1 newer
     * @param time1 time in byte[] 5-6 bytes
     * @param time2 time in byte[] 5-6 bytes
     * @return int
     *        description: Returns -1 if time1 is older than time2, 0 if equal, 1 if time1 is newer<p>
     */
	public static int compareTime(byte[] time1, byte[] time2)
	    {	
	    /*  Note: We dont look on seconds.
	     */
	    for(int i=0; i<5; i++)	{
		// Bytes are compared signed, in the order year, month, day, hour, minute. Both arrays need
		// at least 5 bytes, and byte 5 (seconds) is ignored.
		if (time1[i]<time2[i])
		    return -1;
		if (time1[i]>time2[i])
		    return 1;
	    }
	    // Times that differ only in seconds compare as equal.
	    return 0;
	    
	}
}
