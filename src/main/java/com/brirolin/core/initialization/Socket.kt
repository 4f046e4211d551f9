/*
 * Starts and tears down the persistent socket connection for a user, running every step on the
 * main thread. launch stores the user id, posts a teardown of any old connection, then posts the
 * new connection 3000 ms later. destroy drops pending posts and tears the connection down.
 */
package com.brirolin.core.initialization

import android.os.Handler
import android.os.Looper
import com.brirolin.base.toolkit.GlobalApplicationContext
import com.brirolin.module.camera.hub.CameraHub
import com.brirolin.module.socket.SocketIoManager
import com.tg.appcommon.android.TGLog

@Deprecated("请更新为新版SDK！")
object Socket {

    private val handler = Handler(Looper.getMainLooper())

    private fun launchConnection(userId: Int) {
        SocketIoManager.launchService(GlobalApplicationContext.application(), userId, 0, "", "")
    }

    private fun destroyConnectionOnLaunch() {
        SocketIoManager.destroyConnection(GlobalApplicationContext.application())
    }

    fun destroy() {
        // A launch still waiting its 3000 ms is dropped, so it cannot connect after this.
        handler.removeCallbacksAndMessages(null)
        handler.post { destroyConnection() }
    }

    fun launch(userId: Int) {
        CameraHub.getInstance().setUserId(userId)
        TGLog.i("_PersistentConnection__SocketConnection_", "[launch] userId = $userId")
        handler.post { this@Socket.destroyConnectionOnLaunch() }
        // The delay places the launch after the teardown posted just above, so any old connection
        // is destroyed before the new one starts.
        handler.postDelayed({ this@Socket.launchConnection(userId) }, 3000)
    }

    private fun destroyConnection() {
        SocketIoManager.destroyConnection(GlobalApplicationContext.application())
    }
}
