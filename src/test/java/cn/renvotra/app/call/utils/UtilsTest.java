/*
 * Checks the time helpers the app relies on: whether an expiry given as epoch milliseconds or as a
 * formatted string has passed, how durations in seconds are shown, and the first and last instants
 * of a day.
 */
package cn.renvotra.app.call.utils;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.Calendar;
import java.util.Date;

/**
 * The expiry, time and date rules the call queue, the stored session and the record filters use.
 */
public class UtilsTest {

    @Test
    public void expiryOfCallsAndTokens() {
        // null counts as not expired in both forms, while a string that cannot be parsed, like
        // soon, counts as expired.
        assertTrue(Utils.isExpired(System.currentTimeMillis() - 1000));
        assertFalse(Utils.isExpired(System.currentTimeMillis() + 60000));
        assertFalse(Utils.isExpired(null));
        assertTrue(Utils.isExpired2("2000-01-01 00:00:00"));
        assertFalse(Utils.isExpired2("2999-01-01 00:00:00"));
        assertFalse(Utils.isExpired2(null));
        assertTrue(Utils.isExpired2("soon"));
    }

    @Test
    public void durationsAndDayBounds() {
        // 65 s is 1 min 5 s, shown as 01:05. 3601 s gains an hours field, giving 01:00:01.
        assertEquals("01:05", Utils.formatTime(65));
        assertEquals("01:00:01", Utils.formatTime(3601));
        Calendar end = Calendar.getInstance();
        end.setTime(Utils.endOfDate(new Date()));
        assertEquals(23, end.get(Calendar.HOUR_OF_DAY));
        assertEquals(999, end.get(Calendar.MILLISECOND));
        assertEquals(Utils.formatDate(new Date(), "yyyyMMdd") + "000000",
                Utils.formatDate(Utils.startOfDate(new Date()), "yyyyMMddHHmmss"));
    }
}
