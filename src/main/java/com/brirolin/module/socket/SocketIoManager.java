/*
 * Static entry points for the socket service. launchService picks the plain or foreground service
 * class from a stored preference and hands an intent with the user id and notification extras to
 * RtcIProcess to connect; destroyService asks RtcIProcess to unbind. setForeground and
 * isForeground keep that choice in private SharedPreferences. destroyConnection only sends a
 * destroy broadcast.
 */
package com.brirolin.module.socket;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.brirolin.module.camera.webrtc.RtcIProcess;
import com.tg.appcommon.android.TGLog;

public class SocketIoManager {


    public static void destroyConnection(Context context) {
        // A null context does nothing; otherwise only an action broadcast goes out, so the
        // teardown rests with its receivers.
        if (context == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction(SocketIoConstants.SOCKET_DESTROY_ACTION);
        context.sendBroadcast(intent);
    }

    static void destroyService(Context context) {
        // Any exception from unbinding is logged with its stack trace and swallowed, so callers
        // never see it.
        try {
            TGLog.i(SocketIoConstants.TAG + "SocketIoManager", "destroyService: useForeground = " + isForeground(context));

            RtcIProcess.getInstance().unbindService(context);
        } catch (Exception e) {
            TGLog.i(SocketIoConstants.TAG + "SocketIoManager", "destroyService: error " + Log.getStackTraceString(e));
        }
    }

    public static boolean isForeground(Context context) {
        if (context == null) {
            return false;
        }
        // isForeground and setForeground must share this file name and key; a missing value reads
        // as false, which selects the plain service.
        SharedPreferences sp = context.getSharedPreferences("SocketIoLauncherFile", Context.MODE_PRIVATE);


        return sp.getBoolean("SP_KEY_USE_FOREGROUND", false);
    }

    public static void setForeground(Context context, boolean useForeground) {
        SharedPreferences sp = context.getSharedPreferences("SocketIoLauncherFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("SP_KEY_USE_FOREGROUND", useForeground);
        // commit writes synchronously, so the next isForeground or launchService already sees the
        // new value.
        edit.commit();
    }


    public static void launchService(Context context, int userId, int notificationIconResId,
                                     String notificationTitle, String notificationSubTitle) {
        try {
            // Read on each launch, so a change affects only later launches, not a service already
            // running.
            boolean useForeground = isForeground(context);
            TGLog.i(SocketIoConstants.TAG + "SocketIoManager", "launchService: useForeground = " + useForeground);

            Intent intent = new Intent(
                    context, useForeground ? SocketIoConnectionForegroundService.class
                    : SocketIoConnectionService.class
            );
            intent.putExtra(SocketIoConnectionService.EXT_USER_ID, userId);
            intent.putExtra(SocketIoConnectionService.EXT_NOTIFICATION_RES_ID, notificationIconResId);
            intent.putExtra(SocketIoConnectionService.EXT_NOTIFICATION_TITLE, notificationTitle);
            intent.putExtra(SocketIoConnectionService.EXT_NOTIFICATION_SUB_TITLE, notificationSubTitle);
            RtcIProcess.getInstance().connectService(context, intent);
        } catch (Exception e) {
            TGLog.i(SocketIoConstants.TAG + "SocketIoManager", "launchService: error " + Log.getStackTraceString(e));
        }
    }
}
