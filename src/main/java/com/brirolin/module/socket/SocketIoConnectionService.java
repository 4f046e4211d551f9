/*
 * Service that drives the process-wide PersistentSocketConnection. Every start or bind reads the
 * user id and notification extras, sets the user id, connects, and registers itself as heartbeat
 * listener. Binding returns the connection's Messenger binder for clients, and onDestroy destroys
 * the connection. onHeartBeat is empty here and overridden by the foreground subclass.
 */
package com.brirolin.module.socket;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.tg.appcommon.android.TGLog;

public class SocketIoConnectionService extends Service implements HeartBeat.HeartBeatListener {
    public static final String EXT_USER_ID = "EXT_USER_ID";
    public static final String EXT_NOTIFICATION_RES_ID = "EXT_NOTIFICATION_RES_ID";

    public static final String EXT_NOTIFICATION_TITLE = "EXT_NOTIFICATION_TITLE";
    public static final String EXT_NOTIFICATION_SUB_TITLE = "EXT_NOTIFICATION_SUB_TITLE";

    /**
     * Read by the foreground subclass, where 0 means fall back to the app icon.
     */
    protected int notificationIconResId = 0;
    protected String notificationTitle;
    protected String notificationSubTitle;

    private void handleIntent(Intent intent) {
        // A null intent, as a sticky restart delivers, gives user id 0 and icon 0, while the
        // earlier title and text stay unchanged.
        int userId = intent == null ? 0 : intent.getIntExtra(EXT_USER_ID, 0);
        notificationIconResId = intent == null ? 0 : intent.getIntExtra(EXT_NOTIFICATION_RES_ID, 0);
        if (intent != null) {
            notificationTitle = intent.getStringExtra(EXT_NOTIFICATION_TITLE);
            notificationSubTitle = intent.getStringExtra(EXT_NOTIFICATION_SUB_TITLE);
        }
        TGLog.i(tag(), "BinderPool onStartCommand userId = " + userId);
        TGLog.i(tag(), "BinderPool onStartCommand notificationIconResId = "
                + notificationIconResId);
        PersistentSocketConnection.getInstance(this).setUserId(userId);
        PersistentSocketConnection.getInstance(this).connect();
        PersistentSocketConnection.getInstance(this).setHeartBeatListener(this);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        handleIntent(intent);

        return PersistentSocketConnection.getInstance(this).getMessenger().getBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        TGLog.i(tag(), "onCreate");
    }

    @Override
    public void onDestroy() {
        TGLog.i(tag(), "onDestroy");
        super.onDestroy();

        PersistentSocketConnection.getInstance(this).destroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleIntent(intent);
        // START_STICKY asks the system to recreate the service after it is killed, calling this
        // again with a null intent.
        return START_STICKY;
    }

    protected String tag() {
        return SocketIoConstants.TAG + "SocketIoConnectionService";
    }

    @Override
    public void onHeartBeat() {

    }
}
