/*
 * Stand-in for Umeng push (com.umeng.message), a push service that cannot be had here: reads the
 * message of a tapped notification from the intent that opened an activity, and hands it to
 * onMessage.
 */
package com.umeng.message;

import android.app.Activity;
import android.content.Intent;

import com.umeng.message.entity.UMessage;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UmengNotifyClick {
    static final String EXTRA_MESSAGE = "umeng_message";

    public void onCreate(Activity activity, Intent intent) {
        onNewIntent(intent);
    }

    public void onNewIntent(Intent intent) {
        String raw = intent == null ? null : intent.getStringExtra(EXTRA_MESSAGE);
        if (raw == null) {
            return;
        }
        try {
            onMessage(new UMessage(new JSONObject(raw)));
        } catch (JSONException ignored) {
            // not a message of this service
        }
    }

    public abstract void onMessage(UMessage uMessage);
}
