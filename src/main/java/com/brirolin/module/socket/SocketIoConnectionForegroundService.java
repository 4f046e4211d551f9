/*
 * Runs the socket service as a foreground service with an ongoing, minimum-importance
 * notification. onCreate creates the channel and posts the notification, then polls once a second
 * until the shared PersistentSocketConnection reports connected and reposts it; each heartbeat
 * from the parent reposts it too. Title, text and icon come from the fields the parent fills in
 * handleIntent, which runs only after onCreate, so the first post shows the defaults and later
 * posts show the intent's values.
 */
package com.brirolin.module.socket;

import android.app.Notification;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.tg.appcommon.android.TGLog;

import java.text.SimpleDateFormat;

public class SocketIoConnectionForegroundService extends SocketIoConnectionService {


    /**
     * Static and shared by all instances; removeCallbacksAndMessages(null) on it clears every
     * pending poll, whichever instance posted it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private void startForegroundNotification() {
        String channelId = "brirolin_socket_keep_alive_channel";

        String date = new SimpleDateFormat("MM-dd HH:mm:ss").format(System.currentTimeMillis());
        boolean isConnected = PersistentSocketConnection.getInstance(this).isConnected();
        String title = notificationTitle;
        String subTitle = notificationSubTitle;
        // Empty or null extras fall back to the built-in title and text, and no icon to the app's.
        String text = TextUtils.isEmpty(subTitle) ? "有视频呼叫时，可接听通话" : subTitle;
        if (TextUtils.isEmpty(title)) {
            title = "应用正在待命";
        }
        Notification notification = new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(notificationIconResId != 0 ? notificationIconResId : getApplicationInfo().icon)
                .setOngoing(true)
                .setColor(Color.BLACK)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(title)
                .build();
        // The same id each time replaces the existing notification in place rather than adding
        // another; the channel must already exist, which onCreate ensures.
        startForeground(29428, notification);
    }

    private void createNotificationChannel() {
        String channelId = "brirolin_socket_keep_alive_channel";
        String channelName = "后台消息推送";

        // The channel id must match the one used in startForegroundNotification, or the
        // notification has no channel to post to.
        NotificationChannelCompat channel = new NotificationChannelCompat.Builder(channelId,
                NotificationManagerCompat.IMPORTANCE_MIN)
                .setName(channelName)
                .build();

        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        manager.createNotificationChannel(channel);
    }

    private void updateNotificationSoon() {

        TGLog.i(tag(), "updateNotificationSoon: in 1000 ms");

        // Clearing first keeps at most one poll pending, so repeated calls do not pile up.
        mainHandler.removeCallbacksAndMessages(null);
        mainHandler.postDelayed(() -> {
            boolean isConnected = PersistentSocketConnection.getInstance(this).isConnected();
            TGLog.i(tag(), "updateNotificationSoon: isConnected = " + isConnected);
            if (isConnected) {
                mainHandler.removeCallbacksAndMessages(null);
                startForegroundNotification();
            } else {
                // Not connected yet: schedules another check 1000 ms later, repeating until
                // connected or until onDestroy clears the handler.
                updateNotificationSoon();
            }
        }, 1000);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        TGLog.i(tag(), "onCreate");

        createNotificationChannel();
        // Posts at once with the defaults, since the extras are read only after onCreate returns.
        startForegroundNotification();

        updateNotificationSoon();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        stopForeground(true);
        // Cancels any pending poll so it cannot repost the notification after the service is gone.
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onHeartBeat() {
        super.onHeartBeat();

        // Reposts on every heartbeat, picking up the latest title and text.
        startForegroundNotification();
    }

    @Override
    protected String tag() {
        return SocketIoConstants.TAG + "SocketIoConnectionForegroundService";
    }
}
