/*
 * Single-observer relay that hands each dispatched Message to the current Consumer on the Android
 * main thread, logging each step.
 */
package com.brirolin.core.message.distribution

import android.os.Handler
import android.os.Looper
import androidx.core.util.Consumer
import com.tg.appcommon.android.TGLog

object PersistentConnectionMessage {
    private const val TAG = "PersistentConnectionMessage_"

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Only one consumer is kept, and each observe call replaces the previous one.
     */
    private var consumer: Consumer<Message>? = null

    /**
     * Observe
     *
     * @param consumer 消息回调
     */
    fun observe(consumer: Consumer<Message>) {
        this.consumer = consumer
        TGLog.i(TAG, "[observe] target = $consumer")
    }

    /**
     * Posts the message to the current observer on the main thread.
     */
    fun dispatch(message: Message) {
        // With no observer the message is dropped and only logged, not queued.
        consumer?.also { consumer ->
            TGLog.i(TAG, "[dispatch] message = $message")
            // The consumer read here is captured, so a later observe does not redirect a message
            // already posted.
            mainHandler.post { consumer.accept(message) }
        } ?: TGLog.i(TAG, "[dispatch] no target.")
    }
}
