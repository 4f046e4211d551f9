/*
 * Permits reconnecting for a limited window. The first shouldReconnect call starts a timer on the
 * main looper and returns true until the timer fires. After that it returns false until reset
 * clears both flags and cancels the pending timer.
 */
package com.brirolin.core.device.facade

import android.os.Looper

class LimitReconnectStrategy : ReconnectStrategy() {
    private var timedOut: Boolean = false
    private var reconnectScheduled = false
    private val handler: android.os.Handler = android.os.Handler(Looper.getMainLooper())

    private fun onTimeout() {
        timedOut = true
    }

    override fun reset() {
        timedOut = false
        reconnectScheduled = false
        handler.removeCallbacksAndMessages(null)
    }

    override fun shouldReconnect(): Boolean {
        if (!reconnectScheduled) {
            reset()
            handler.postDelayed({
                this.onTimeout()
            }, LIMIT_TIMEOUT)
            reconnectScheduled = true
        }

        return !timedOut
    }

    companion object {
        /**
         * 60 * 1000 / 2 gives 30000 ms, so reconnects are allowed for 30 seconds from the first
         * check.
         */
        @Deprecated("")
        const val LIMIT_TIMEOUT: Long = 60 * 1000L/2
    }
}
