/*
 * Writes the binding configuration to a known BLE characteristic, then reports to the callback
 * either success or a timeout error carrying the last response code. post parses the configuration
 * into a Wi-Fi name, a password, a numeric user id and a token, and turns them into bytes. It then
 * arms a timeout on the main looper and writes. Each failed write is retried every 3 s with the
 * same bytes until one succeeds, the timeout fires or destroy runs. The active flag and the
 * cleared handlers keep responses and retries from a finished run from acting.
 */
package com.brirolin.feature.binding.connect.bt

import android.os.Handler
import android.os.Looper
import androidx.core.util.Consumer
import com.inuker.bluetooth.library.ClientManager
import com.inuker.bluetooth.library.Constants.REQUEST_SUCCESS
import com.brirolin.core.data.structure.Ret
import com.brirolin.feature.binding.prepare.DeviceBindingConfigurationParser
import com.brirolin.feature.binding.constants.DeviceBindingError
import com.tg.app.camera.AVIOCTRLDEFs
import com.tg.appcommon.android.TGLog
import java.util.UUID

internal class BluetoothPost {

    private companion object {
        @Deprecated("")
        private const val TAG = "_DeviceBindingConnectionByBluetooth__Post_"

        @Deprecated("")
        private const val DEFAULT_TIMEOUT_MS = (30 * 1000).toLong()

        /**
         * One tenth of the 30000 ms default gives 3000 ms between write attempts, so at most about
         * ten retries fit within the default timeout.
         */
        @Deprecated("")
        private const val RETRY_DELAY_MS = DEFAULT_TIMEOUT_MS / 10
    }

    private var active: Boolean = false

    /**
     * Holds the code of the most recent write response and is used only in the timeout message.
     * Nothing resets it, so a run that has had no response yet shows the value from an earlier
     * run, or 0.
     */
    private var lastResponseCode: Int = 0

    var timeout: Long = DEFAULT_TIMEOUT_MS
    var callback: Consumer<Ret>? = null

    private val retryHandler = Handler(Looper.getMainLooper())
    private val timeoutHandler = Handler(Looper.getMainLooper())
    private val client = ClientManager.getClient()

    private fun onPostTimeout() {
        TGLog.i(TAG, "[post] timeout after $timeout ms")
        destroy()
        callback?.accept(Ret.error(DeviceBindingError.ERROR_TIMEOUT, "send timeout (internal error = $lastResponseCode)"))
    }

    fun destroy() {
        TGLog.i(TAG, "[destroy] ")
        active = false
        timeoutHandler.removeCallbacksAndMessages(null)
        retryHandler.removeCallbacksAndMessages(null)
    }

    fun post(
        bindingConfiguration: String,
        writeService: UUID,
        writeCharacters: UUID,
        bluetoothAddress: String,
        consumer: Consumer<Ret>?
    ) {
        destroy()
        active = true

        TGLog.i(TAG, "[post] address = $bluetoothAddress")
        TGLog.i(TAG, "[post] service = $writeService")
        TGLog.i(TAG, "[post] character = $writeCharacters")

        val wifiName = DeviceBindingConfigurationParser.bindWiFiName(bindingConfiguration)
        val wifiPwd = DeviceBindingConfigurationParser.bindWiFiPassword(bindingConfiguration)
        // toInt throws NumberFormatException if the user id is not a decimal Int. That happens
        // before the timer is armed or the callback is replaced.
        val userId = DeviceBindingConfigurationParser.bindUserId(bindingConfiguration).toInt()
        val bindingToken = DeviceBindingConfigurationParser.bindToken(bindingConfiguration)

        TGLog.i(TAG, "[post] wifiName = $wifiName")
        TGLog.i(TAG, "[post] wifiPwd = ***")
        TGLog.i(TAG, "[post] userId = $userId")
        TGLog.i(TAG, "[post] bindingToken = ***")

        val data = AVIOCTRLDEFs.EcpQrcodeContent.parseContent(wifiName, wifiPwd, userId, bindingToken)

        // Replaces any earlier callback; it is set before the timer and the write, so both report
        // to this caller.
        callback = consumer

        // Timer
        timeoutHandler.postDelayed({ onPostTimeout() }, timeout)

        // Post
        writeInternal(bluetoothAddress, writeService, writeCharacters, data)
    }

    private fun writeInternal(bluetoothAddress: String, service: UUID, character: UUID, data: ByteArray) {

        TGLog.i(TAG, "[postInternal] ...")

        client.write(bluetoothAddress, service, character, data) { code ->
            onResponse(bluetoothAddress, service, character, data, code)
        }
    }

    private fun onResponse(
        bluetoothAddress: String,
        service: UUID,
        character: UUID,
        data: ByteArray,
        code: Int,
    ) {
        TGLog.i(TAG, "[postInternal][onResponse] code = $code")

        if (!active) {
            TGLog.i(TAG, "[postInternal][onResponse] ignore.")
            return
        }

        // Recorded before the branch, so a later timeout reports this failure's code.
        lastResponseCode = code
        if (code == REQUEST_SUCCESS) {

            TGLog.i(TAG, "[postInternal][onResponse] SUCCESS")
            callback?.accept(Ret.success())
            destroy()
        } else {
            TGLog.i(TAG, "[postInternal][onResponse] failed, retry in $RETRY_DELAY_MS ms")
            retryHandler.removeCallbacksAndMessages(null)
            // Rewrites the same bytes. Clearing first keeps at most one retry pending.
            retryHandler.postDelayed(
                { retryWrite(bluetoothAddress, service, character, data) },
                RETRY_DELAY_MS
            )
        }
    }

    private fun retryWrite(
        bluetoothAddress: String,
        service: UUID,
        character: UUID,
        data: ByteArray
    ) {
        // Skips the write if the run has ended by the time the retry fires.
        if (active) {
            writeInternal(bluetoothAddress, service, character, data)
        } else {
            TGLog.i(TAG, "[postInternal][onResponse] retry ignored.")
        }
    }
}
