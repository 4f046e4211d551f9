/*
 * Stand-in for Umeng push (com.umeng.message), a push service that cannot be had here: the handler
 * of a tapped notification. launchApp starts the app's launcher activity with the message in its
 * intent, where UmengNotifyClick finds it; the other actions are left to the subclass.
 */
package com.umeng.message;

import android.content.Context;
import android.content.Intent;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {

    /**
     * This method is empty in this stub, whereas Umeng's handler starts the activity that the
     * message names.
     */
    public void openActivity(Context context, UMessage uMessage) {
    }

    public void dealWithCustomAction(Context context, UMessage uMessage) {
    }

    public void launchApp(Context context, UMessage uMessage) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(UmengNotifyClick.EXTRA_MESSAGE, uMessage.getRaw().toString());
            context.startActivity(intent);
        }
    }

    public void dismissNotification(Context context, UMessage uMessage) {
    }
}
