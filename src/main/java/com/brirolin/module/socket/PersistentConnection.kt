/*
 * Runs a socket service's lifecycle on the main thread: launch tears down any existing connection
 * at once, then starts the service for the user three seconds later, and destroy cancels pending
 * work before tearing the connection down.
 */
package com.brirolin.module.socket

import android.os.Handler
import android.os.Looper
import com.brirolin.base.toolkit.GlobalApplicationContext
import com.tg.appcommon.android.TGLog

object PersistentConnection {

    private const val TAG = "_PersistentConnection__Wrapper_"
    /**
     * Every step is posted to the main looper, so a launch's reset always runs before its delayed
     * start.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun launch(userId: Int) {
        TGLog.i(TAG, "[launch] userId = $userId")
        mainHandler.post(::resetConnection)
        // Two launches within three seconds leave both delayed starts queued.
        mainHandler.postDelayed({ startService(userId) }, 3_000)
    }

    fun destroy() {
        TGLog.i(TAG, "[destroy] ")
        // A service start that a launch still has pending is dropped with it.
        mainHandler.removeCallbacksAndMessages(null)
        // Posted after the queue is cleared, so this teardown still runs.
        mainHandler.post(::destroyConnection)
    }

    private fun resetConnection() {
        val context = GlobalApplicationContext.application()
        SocketIoManager.destroyConnection(context)
    }

    private fun startService(userId: Int) {
        val context = GlobalApplicationContext.application()
        // Starts the socket service with no client id and empty keys
        SocketIoManager.launchService(
            context,
            userId,
            0,
            "",
            "",
        )
    }

    private fun destroyConnection() {
        val context = GlobalApplicationContext.application()
        SocketIoManager.destroyConnection(context)
    }
}
