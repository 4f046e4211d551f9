/*
 * Stand-in for Umeng push (com.umeng.message), a push service that cannot be had here: the handler
 * of arriving messages. A notification message is shown with the notification that
 * getNotification builds; custom messages are left to the subclass.
 */
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {

    public void dealWithNotificationMessage(Context context, UMessage uMessage) {
        Notification notification = getNotification(context, uMessage);
        if (notification != null) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.notify((int) System.currentTimeMillis(), notification);
        }
    }

    public Notification getNotification(Context context, UMessage uMessage) {
        return null;
    }

    public void dealWithCustomMessage(Context context, UMessage uMessage) {
    }
}
