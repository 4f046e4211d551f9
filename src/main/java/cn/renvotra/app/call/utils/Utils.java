/*
 * Static helpers with no shared state, used by the call screens. Expiry checks compare against the
 * system clock, and the token variant parses its text through DateUtil. The app version comes from
 * the package manager or AppUtil. The date helpers work in the device's default time zone and
 * calendar, and the two status bar helpers share one private routine that sets the colour and the
 * icon shade.
 */
package cn.renvotra.app.call.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;

import com.brirolin.base.toolkit.AppUtil;
import com.brirolin.base.toolkit.DateUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Static helpers shared by the screens: expiry checks, app version, ids, dates, files, images and
 * the status bar.
 */
public class Utils {

    /**
     * A call message expires at expireTime (epoch milliseconds); without one it does not expire.
     */
    public static boolean isExpired(Long expireTime) {
        return expireTime != null && expireTime < System.currentTimeMillis();
    }

    /**
     * A token expires at tokenExpireTime ("yyyy-MM-dd HH:mm:ss"); without one it does not expire,
     * and a time that cannot be read counts as expired.
     */
    public static boolean isExpired2(String tokenExpireTime) {
        // string2Millis returns -1 when parsing fails, which is below any current time, so
        // unreadable text such as "soon" counts as expired.
        return !isEmptyString(tokenExpireTime)
                && DateUtil.string2Millis(tokenExpireTime, DateUtil.DEFAULT_PATTERN) < System.currentTimeMillis();
    }

    public static boolean existFile(String path) {
        return !isEmptyString(path) && new File(path).exists();
    }

    public static int getAppVersionCode(Context context) {
        // Unlike AppUtil, a missing package surfaces here as an IllegalStateException instead of a
        // default value.
        return packageInfo(context).versionCode;
    }

    public static String getAppVersionName(Context context) {
        return AppUtil.getVersionName(context);
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getUUID() {
        // A random UUID with its dashes removed leaves 32 hex digits.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static long getCallTimestamp() {
        return System.currentTimeMillis();
    }

    /**
     * Returns a new mutable HashMap with one entry; a null key or value is stored as given.
     */
    public static Map<String, Object> createMap(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    /**
     * Returns def for a null or empty value.
     */
    public static String defaultString(String value, String def) {
        return isEmptyString(value) ? def : value;
    }

    public static boolean isEmptyString(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * The day of a date as yyyy-MM-dd; "" for none.
     */
    public static String formatDate(Date date) {
        return formatDate(date, "yyyy-MM-dd");
    }

    public static String formatDate(Date date, String pattern) {
        // A new formatter is made on every call, so no SimpleDateFormat instance is shared between
        // threads. Locale.US keeps the digits and month names in English.
        return date == null ? "" : new SimpleDateFormat(pattern, Locale.US).format(date);
    }

    /**
     * A duration in seconds as mm:ss, or HH:mm:ss from an hour on.
     */
    public static String formatTime(long secs) {
        // Example: 3725 s is 1 h, 2 min and 5 s, giving "01:02:05"; 125 s gives "02:05". Hours do
        // not wrap at 24, and %02d only pads, so 100 h prints as "100:00:00".
        long hours = secs / 3600;
        long minutes = secs % 3600 / 60;
        long seconds = secs % 60;
        return hours > 0
                ? String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
                : String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * The file's bytes as Base64 text; null when it cannot be read.
     */
    public static String fileToBase64(File file) {
        try {
            // NO_WRAP keeps the output on one line, with no line breaks inserted.
            return Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The mean brightness (0 to 255) of the bitmap, read from every step-th pixel of every step-th
     * row.
     */
    public static int calculateBrightness(Bitmap bitmap, int step) {
        long sum = 0;
        int count = 0;
        // A larger step trades accuracy for speed: a step of 4 reads about one pixel in 16.
        for (int y = 0; y < bitmap.getHeight(); y += step) {
            for (int x = 0; x < bitmap.getWidth(); x += step) {
                int pixel = bitmap.getPixel(x, y);
                // The weights sum to 1000, so each term stays within 0 to 255: white gives
                // (299+587+114)*255/1000 = 255. The integer division truncates each pixel before
                // it is summed.
                sum += (299 * Color.red(pixel) + 587 * Color.green(pixel) + 114 * Color.blue(pixel)) / 1000;
                count++;
            }
        }
        // The long sum avoids overflow on large images. An empty bitmap gives 0 instead of a
        // division by zero.
        return count == 0 ? 0 : (int) (sum / count);
    }

    public static Date dateBeforeNow(int days) {
        Calendar calendar = Calendar.getInstance();
        // A negative days moves the date forward. Adding to DAY_OF_MONTH rolls over months and
        // years as needed.
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return calendar.getTime();
    }

    public static Date startOfDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    public static Date endOfDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        // Moves to the next midnight and steps back 1 ms, giving 23:59:59.999 of the same day,
        // even on a day that is not 24 hours long.
        calendar.setTime(startOfDate(date));
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }

    /**
     * Colours the status bar, with dark icons for the light screens.
     */
    public static void setStatusBar(Activity activity, int color) {
        colorStatusBar(activity, color, true);
    }

    /**
     * Colours the status bar, with light icons for the dark screens.
     */
    public static void setDarkStatusBar(Activity activity, int color) {
        colorStatusBar(activity, color, false);
    }

    private static void colorStatusBar(Activity activity, int color, boolean darkIcons) {
        // The window must draw the system bar backgrounds for setStatusBarColor to take effect.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // This call replaces every system UI flag, so any full screen flags from ScreenUtils
            // are cleared too. Before API 23 the icon shade is left unchanged.
            activity.getWindow().getDecorView().setSystemUiVisibility(darkIcons ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0);
        }
    }
}
