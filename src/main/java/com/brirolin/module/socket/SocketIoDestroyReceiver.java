/*
 * Receives the socket destroy broadcast that PersistentSocketConnection registers it for and calls
 * SocketIoManager.destroyService.
 */
package com.brirolin.module.socket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tg.appcommon.android.TGLog;

class SocketIoDestroyReceiver extends BroadcastReceiver {

    private static final String TAG = "_PersistentConnection_SocketIoDestroyReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        TGLog.i(TAG, "receiver broadcast  action = " + intentAction);
        // 收到socket io彻底管理的广播后，直接销毁掉Service
        if ("com.brirolin.socket.io.SOCKET_DESTROY_ACTION".equals(intentAction)) {
            TGLog.i(TAG, "receiver broadcast  SOCKET_DESTROY_ACTION");
            SocketIoManager.destroyService(context);
        }
    }
}
