/*
 * Converts between epoch milliseconds and text in the default time zone. A new SimpleDateFormat is
 * made on every call, so no formatter is shared. All parsing goes through string2Millis, whose -1
 * result is the failure signal that getCalendarDayOfMonth checks.
 */
package com.brirolin.base.toolkit;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

    public static final String DEFAULT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * @return the time in ms as "yyyy-MM-dd HH:mm:ss" in the default time zone
     */
    public static String getStrToTime(long millis) {
        return new SimpleDateFormat(DEFAULT_PATTERN, Locale.US).format(new Date(millis));
    }

    /**
     * @return the time the text gives in the pattern, in ms; -1 when it cannot be parsed
     */
    public static long string2Millis(String text, String pattern) {
        try {
            // The formatter is lenient, so out-of-range fields roll over instead of failing, and
            // any text after the matched pattern is ignored.
            Date date = new SimpleDateFormat(pattern, Locale.US).parse(text);
            return date == null ? -1 : date.getTime();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * @return the time of day now as "HH:mm:ss.SSS"
     */
    public static String getHmss() {
        return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    /**
     * @return now as "yyyy-MM-dd HH:mm:ss"
     */
    public static String getCurrentTime() {
        return getStrToTime(System.currentTimeMillis());
    }

    /**
     * @return the day of month of a "yyyy-MM-dd" date, or -1 when it cannot be parsed
     */
    public static int getCalendarDayOfMonth(String date) {
        long millis = string2Millis(date, "yyyy-MM-dd");
        if (millis == -1) {
            return -1;
        }
        // The day is read back in the same default zone the text was parsed in, so it is
        // unchanged.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * @return the time in ms rounded down to a whole 5 s
     */
    public static long getTimestampFiveSec(long millis) {
        // floorMod rounds negative times down as well: 12345 gives 10000, and -1 gives -5000.
        return millis - Math.floorMod(millis, 5000L);
    }
}
