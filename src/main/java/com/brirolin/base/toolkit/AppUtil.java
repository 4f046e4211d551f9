/*
 * Reads the app's version name and code from the package manager. Any failure becomes a fixed
 * default instead of an exception.
 */
package com.brirolin.base.toolkit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

/**
 * The app's own version, as the package manager reports it.
 */
public class AppUtil {

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return the version name, or "" when it cannot be read
     */
    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    /**
     * @return the version code as text, or "0" when it cannot be read
     */
    public static String getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        if (info == null) {
            return "0";
        }
        // From API 28 the long code is read, which also carries the major part; earlier releases
        // only have the int versionCode.
        long code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        return String.valueOf(code);
    }
}
