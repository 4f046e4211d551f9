/*
 * Every call opens the same private preferences file by name, so all keys share one namespace.
 * Reads fall back to the given default, or to an empty string for the one-argument getString.
 * Writes use apply unless the caller needs commit's result.
 */
package com.brirolin.base.toolkit;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Key-value settings of the SDK, kept in one SharedPreferences file.
 */
public class PreferenceUtil {

    private static final String NAME = "brirolin_preferences";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        return getString(context, key, "");
    }

    public static String getString(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static void setString(Context context, String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background,
        // returning nothing.
        preferences(context).edit().putString(key, value).apply();
    }

    /**
     * Written synchronously: the value is on disk when this returns.
     */
    public static boolean setStringCommit(Context context, String key, String value) {
        return preferences(context).edit().putString(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        // A value stored under this key with a different type makes SharedPreferences throw
        // ClassCastException.
        return preferences(context).getBoolean(key, defaultValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }
}
