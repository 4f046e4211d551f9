/*
 * Stand-in for MVVMHabit (me.goldze.mvvmhabit), an MVVM base library that no registry serves:
 * string settings in the app's SharedPreferences; getString gives "" for a missing key.
 */
package me.goldze.mvvmhabit.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class SPUtils {
    private static final SPUtils instance = new SPUtils();

    private SPUtils() {
    }

    public static SPUtils getInstance() {
        return instance;
    }

    public void put(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public String getString(String key) {
        return preferences().getString(key, "");
    }

    private static SharedPreferences preferences() {
        return Utils.getContext().getSharedPreferences("spUtils", Context.MODE_PRIVATE);
    }
}
