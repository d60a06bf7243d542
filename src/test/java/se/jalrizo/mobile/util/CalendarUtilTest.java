/*
 * Round-trips dates through CalendarUtil's string form, and checks that setDiff moves
 * CalendarUtil's clock, and with it isToday, onto a server's time.
 */
package se.jalrizo.mobile.util;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.Date;

import org.junit.Test;

public class CalendarUtilTest {

    @Test
    public void writtenDateParsesBack() throws IOException {
        Date d = CalendarUtil.parseDate("2009-03-05 07:08:09");
        assertEquals("2009-03-05 07:08:09", CalendarUtil.getDateTimeString(d));
        assertEquals("2009-03-06 07:08:09", CalendarUtil.getDateTimeString(CalendarUtil.addDays(d, 1)));
        Date now = CalendarUtil.getTime();
        // Compared in whole seconds, since the string form carries no milliseconds.
        assertEquals(now.getTime() / 1000, CalendarUtil.parseDate(CalendarUtil.getDateTimeString(now)).getTime() / 1000);
    }

    @Test(expected = IOException.class)
    public void badDateThrowsIOException() throws IOException {
        // A date with no time part is rejected.
        CalendarUtil.parseDate("2009-03-05");
    }

    @Test
    public void serverTimeFollowsSetDiff() {
        try {
            // Three days ahead, so the shifted today can never equal the real one.
            Date server = new Date(System.currentTimeMillis() + 3 * 86400000L);
            CalendarUtil.setDiff(server);
            assertTrue(Math.abs(CalendarUtil.getTime().getTime() - server.getTime()) < 1000);
            assertTrue(CalendarUtil.isToday(server));
            assertFalse(CalendarUtil.isToday(new Date()));
        } finally {
            // setDiff is static, so without this reset later tests would run on the shifted clock.
            CalendarUtil.setDiff(new Date());
        }
    }
}
