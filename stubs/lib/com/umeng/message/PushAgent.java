/*
 * Stand-in for Umeng push (com.umeng.message), a push service that cannot be had here. Register
 * hands back a device token, made once and kept in the app's preferences; alias calls are kept
 * and answered at once. No message comes from outside: a caller hands one to the message handler
 * (getMessageHandler) or the click handler (getNotificationClickHandler).
 */
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.umeng.message.api.UPushAliasCallback;
import com.umeng.message.api.UPushRegisterCallback;

import java.util.UUID;

public class PushAgent {
    private static PushAgent instance;

    private final SharedPreferences preferences;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private UmengMessageHandler messageHandler = new UmengMessageHandler();
    private UmengNotificationClickHandler notificationClickHandler = new UmengNotificationClickHandler();

    private PushAgent(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("upush_stand_in", Context.MODE_PRIVATE);
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent(context);
        }
        return instance;
    }

    /**
     * These three methods do nothing in this stub, whereas Umeng's PushAgent uses them to set the
     * resource package, whether notifications show while the app is in front, and how many stay
     * shown.
     */
    public void setResourcePackageName(String packageName) {
    }

    public void setNotificationOnForeground(boolean show) {
    }

    public void setDisplayNotificationNumber(int number) {
    }

    public void register(UPushRegisterCallback callback) {
        String token = preferences.getString("device_token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString("device_token", token).apply();
        }
        String deviceToken = token;
        mainHandler.post(() -> callback.onSuccess(deviceToken));
    }

    public void setAlias(String alias, String type, UPushAliasCallback callback) {
        preferences.edit().putString("alias_" + type, alias).apply();
        mainHandler.post(() -> callback.onMessage(true, "alias set"));
    }

    public void deleteAlias(String alias, String type, UPushAliasCallback callback) {
        boolean had = alias.equals(preferences.getString("alias_" + type, null));
        preferences.edit().remove("alias_" + type).apply();
        mainHandler.post(() -> callback.onMessage(had, had ? "alias deleted" : "no such alias"));
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        messageHandler = handler;
    }

    public UmengMessageHandler getMessageHandler() {
        return messageHandler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        notificationClickHandler = handler;
    }

    public UmengNotificationClickHandler getNotificationClickHandler() {
        return notificationClickHandler;
    }
}
