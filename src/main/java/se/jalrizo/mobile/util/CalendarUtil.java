package se.jalrizo.mobile.util;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

/**
 * Date and time helpers. "Now" is the phone clock corrected by the offset to
 * the DM80 server's clock. Date-times go to and come from the server as
 * "yyyy-MM-dd HH:mm:ss" in local time.
 */
public class CalendarUtil {

    private static long diff = 0;

    /** Now, in server time. */
    public static Date getTime() {
        return new Date(System.currentTimeMillis() + diff);
    }

    /** Stores the offset between the server's now and the phone clock. */
    public static void setDiff(Date serverNow) {
        diff = serverNow.getTime() - System.currentTimeMillis();
    }

    /** A time read from the phone clock, in server time. */
    public static Date getAdjustedTime(Date phoneTime) {
        return new Date(phoneTime.getTime() + diff);
    }

    public static Date addDays(Date date, int days) {
        return new Date(date.getTime() + days * 86400000L);
    }

    public static Date addSeconds(Date date, int seconds) {
        return new Date(date.getTime() + seconds * 1000L);
    }

    public static boolean isToday(Date date) {
        return getDateString(date).equals(getDateString(getTime()));
    }

    /** Parses "yyyy-MM-dd HH:mm:ss" (any separators). */
    public static Date parseDate(String s) throws IOException {
        try {
            Calendar c = Calendar.getInstance();
            c.set(Calendar.YEAR, Integer.parseInt(s.substring(0, 4)));
            c.set(Calendar.MONTH, Integer.parseInt(s.substring(5, 7)) - 1);
            c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(s.substring(8, 10)));
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(s.substring(11, 13)));
            c.set(Calendar.MINUTE, Integer.parseInt(s.substring(14, 16)));
            c.set(Calendar.SECOND, Integer.parseInt(s.substring(17, 19)));
            c.set(Calendar.MILLISECOND, 0);
            return c.getTime();
        } catch (RuntimeException e) {
            throw new IOException("Bad date: " + s);
        }
    }

    /** Now as "yyyy-MM-dd HH:mm:ss". */
    public static String getDateTimeString() {
        return getDateTimeString(getTime());
    }

    /** "yyyy-MM-dd HH:mm:ss", the server's format. */
    public static String getDateTimeString(Date date) {
        return format(date, true, true, true);
    }

    /** "yyyy-MM-dd". */
    public static String getDateString(Date date) {
        return format(date, true, false, false);
    }

    /** Now as "HH:mm:ss". */
    public static String getTimeString() {
        return format(getTime(), false, true, true);
    }

    /** "HH:mm" for display; null for no date. */
    public static String getFormattedTime(Date date) {
        return format(date, false, true, false);
    }

    /** "yyyy-MM-dd" for display; null for no date. */
    public static String getFormattedDate(Date date) {
        return format(date, true, false, false);
    }

    /** "yyyy-MM-dd HH:mm" for display; null for no date. */
    public static String getFormattedDateTime(Date date) {
        return format(date, true, true, false);
    }

    private static String format(Date date, boolean day, boolean time, boolean seconds) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        StringBuffer sb = new StringBuffer();
        if (day) {
            sb.append(c.get(Calendar.YEAR)).append('-');
            pad(sb, c.get(Calendar.MONTH) + 1).append('-');
            pad(sb, c.get(Calendar.DAY_OF_MONTH));
            if (time) {
                sb.append(' ');
            }
        }
        if (time) {
            pad(sb, c.get(Calendar.HOUR_OF_DAY)).append(':');
            pad(sb, c.get(Calendar.MINUTE));
            if (seconds) {
                pad(sb.append(':'), c.get(Calendar.SECOND));
            }
        }
        return sb.toString();
    }

    private static StringBuffer pad(StringBuffer sb, int n) {
        return (n < 10 ? sb.append('0') : sb).append(n);
    }
}
