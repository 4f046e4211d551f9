/*
 * Polls the pre-bind status endpoint until the backend reports a device id for the configuration's
 * token, or until duration runs out. start arms a main-thread timeout and sends the first query.
 * Each response without a device id schedules another query after RETRY_DELAY_MS, while a device
 * id cancels both handlers and goes to the callback. The stopped flag makes responses that arrive
 * after stop or a timeout do nothing, and the timeout reports the last failed response's code and
 * message.
 */
package com.brirolin.feature.binding.query

import android.os.Handler
import android.os.Looper
import androidx.core.util.Consumer
import com.google.gson.annotations.SerializedName
import com.brirolin.core.backend.service.request.Http
import com.brirolin.core.backend.service.request.HttpResponse
import com.brirolin.core.data.structure.Resp
import com.brirolin.feature.binding.constants.DeviceBindingError
import com.brirolin.feature.binding.prepare.DeviceBindingConfigurationParser
import com.tg.appcommon.android.TGLog
import io.reactivex.disposables.Disposable

class DeviceBindingQuery {

    private companion object {
        @Deprecated("")
        private const val RETRY_DELAY_MS: Long = 5000
        @Deprecated("")
        private const val DEFAULT_DURATION_MS: Long = 90000
        @Deprecated("")
        private const val TAG = "DeviceBindingQuery_"
        @Deprecated("")
        private const val MATCHING_PATH = "/device/matching"
    }

    private var stopped: Boolean = false
    private var disposable: Disposable? = null
    /**
     * The timeout window in milliseconds, read only when start arms the timeout, so changing it
     * during a poll doesn't move a timeout already scheduled.
     */
    var duration: Long = DEFAULT_DURATION_MS

    private val retryHandler: Handler = Handler(Looper.getMainLooper())
    private val timeoutHandler: Handler = Handler(Looper.getMainLooper())
    private var errorCode: Int = DeviceBindingError.ERROR_TIMEOUT
    private var errorMessage: String = "binding timeout"

    fun start(bindingConfiguration: String, callback: Consumer<Resp<String>>) {
        // stop clears any retry or timeout queued by an earlier run before the new timeout is
        // armed.
        stop()
        // stop leaves the stopped flag set, so it has to be cleared after stop and before the
        // first query, or every response would be ignored.
        this.stopped = false
        timeoutHandler.postDelayed(
            { onTimeout(callback) }, duration
        )
        queryStatus(bindingConfiguration, callback)
    }

    fun stop() {
        this.stopped = true

        retryHandler.removeCallbacksAndMessages(null)
        timeoutHandler.removeCallbacksAndMessages(null)

        // The safe calls skip a null subscription, and one already disposed is left alone.
        if (disposable?.isDisposed != true) {
            disposable?.dispose()
        }
    }

    private fun onTimeout(callback: Consumer<Resp<String>>) {
        // Stopping before calling back means no further query is scheduled or handled once the
        // timeout has been reported.
        stop()
        callback.accept(Resp.error(errorCode, errorMessage))
    }

    private fun queryStatus(bindingConfiguration: String, callback: Consumer<Resp<String>>) {
        val bindToken = DeviceBindingConfigurationParser.bindToken(bindingConfiguration)
        TGLog.i(TAG, "[query] $bindToken")
        Http.build()
            .path("v2/device/pre-bind/status/${bindToken}")
            .get {
                onStatusResponse(callback, bindingConfiguration, it)
            }
    }

    private fun onStatusResponse(
        callback: Consumer<Resp<String>>,
        bindingConfiguration: String,
        response: HttpResponse
    ) {
        // Clears any pending retry first, so each response leaves at most one retry scheduled.
        retryHandler.removeCallbacksAndMessages(null)
        if (stopped) {
            return
        }
        // A failed response and a body without device_id both leave match or deviceId null and
        // take the retry branch.
        val match: Match? = if (response.isSuccess) response.parse(Match::class.java) else null
        if (match?.deviceId != null) {
            timeoutHandler.removeCallbacksAndMessages(null)
            stop()
            TGLog.i(TAG, "[query][success] resp = ${response.data}")
            // deviceId was checked just above, but it is a mutable property, so Kotlin cannot
            // smart-cast it and needs the !! assertion.
            callback.accept(Resp.success(match.deviceId!!))
        } else {
            // Keeps this failure so that a later timeout reports it instead of the generic
            // timeout; a success without a device id is polled again, as no device matched yet.
            if (!response.isSuccess) {
                errorCode = response.code ?: -1
                errorMessage = response.message ?: ""
            }
            // With instant responses, the default 90000 ms window at 5000 ms per retry allows
            // about 18 queries before the timeout fires.
            retryHandler.postDelayed({
                retryQuery(
                    bindingConfiguration,
                    callback
                )
            }, RETRY_DELAY_MS)
            TGLog.i(TAG, "[query][error] $errorCode, $errorMessage")
        }
    }

    private fun retryQuery(bindingConfiguration: String, callback: Consumer<Resp<String>>) {
        queryStatus(bindingConfiguration, callback)
    }

    /**
     * Gson mapping of the status reply; a non-null device_id ends polling.
     */
    private data class Match(
        @SerializedName("device_id")
        var deviceId: String? = ""
    )
}
