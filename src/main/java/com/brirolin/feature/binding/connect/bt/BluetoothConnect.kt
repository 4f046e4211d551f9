/*
 * Connects to a BLE device through the shared ClientManager client and looks for a characteristic
 * it can write to, reporting success or a timeout error to callback. connect arms a timeout on the
 * main looper and starts an attempt. Each response either finds a writable characteristic and
 * reports success, or schedules another attempt at once, so attempts repeat until success, the
 * timeout or destroy. The active flag, cleared by destroy, makes late responses do nothing, and
 * destroy empties both handlers together. Callers read writeService and writeCharacters after
 * success.
 */
package com.brirolin.feature.binding.connect.bt

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile.STATE_CONNECTED
import android.os.Handler
import android.os.Looper
import androidx.core.util.Consumer
import com.inuker.bluetooth.library.ClientManager
import com.inuker.bluetooth.library.Constants.REQUEST_SUCCESS
import com.inuker.bluetooth.library.connect.options.BleConnectOptions
import com.inuker.bluetooth.library.model.BleGattProfile
import com.brirolin.core.data.structure.Ret
import com.brirolin.feature.binding.constants.DeviceBindingError
import com.tg.appcommon.android.TGLog
import java.util.UUID

internal class BluetoothConnect {

    private companion object {
        @Deprecated("")
        private const val TAG = "_DeviceBindingConnectionByBluetooth__Connect_"

        @Deprecated("")
        private const val DEFAULT_TIMEOUT_MS = (1 * 60 * 1000).toLong()

        @Deprecated("")
        private const val NO_DELAY = (0 * 1000).toLong()


        @Deprecated("")
        private const val MTU = 256

        /**
         * Per-attempt limits passed to the library are 10000 ms for the link and 10000 ms for
         * service discovery, well below timeout, so several attempts can fit into one run.
         */
        @Deprecated("")
        private const val CONNECT_TIMEOUT_MS = 10 * 1000

        @Deprecated("")
        private const val SERVICE_DISCOVER_TIMEOUT_MS = 10 * 1000
    }

    /**
     * True only between connect and destroy; onResponse drops responses that arrive outside that
     * window.
     */
    private var active: Boolean = false

    var timeout: Long = DEFAULT_TIMEOUT_MS
    var callback: Consumer<Ret>? = null

    /**
     * onResponse sets these to the last characteristic, and its service, that allows write but not
     * notify. Neither connect nor destroy clears them, so values found in an earlier run still
     * satisfy isConnected.
     */
    var writeCharacters: UUID? = null
    var writeService: UUID? = null
    private val client = ClientManager.getClient()
    private val retryHandler = Handler(Looper.getMainLooper())
    private val timeoutHandler = Handler(Looper.getMainLooper())

    /**
     * Runs when timeout expires. destroy comes first, so pending retries stop and responses still
     * in flight are ignored. An error is reported only if isConnected is false at that moment.
     */
    private fun onConnectTimeout(bluetoothAddress: String) {
        TGLog.i(TAG, "[connect] timeout after $timeout ms")
        destroy()
        val isSuccess = isConnected(bluetoothAddress)
        if (!isSuccess) {
            callback?.accept(Ret.error(DeviceBindingError.ERROR_TIMEOUT, "connect timeout after $timeout ms"))
        }
    }

    fun connect(bluetoothAddress: String) {
        TGLog.i(TAG, "[connect] $bluetoothAddress")

        // Clears any timer or retry left from an earlier call, so none of them fires during this
        // run.
        destroy()
        active = true

        // Timer
        timeoutHandler.postDelayed({ onConnectTimeout(bluetoothAddress) }, timeout)

        // Connect
        connectInternal(bluetoothAddress)
    }

    fun destroy() {
        TGLog.i(TAG, "[destroy] ")
        active = false
        timeoutHandler.removeCallbacksAndMessages(null)
        retryHandler.removeCallbacksAndMessages(null)
    }

    fun isConnected(bluetoothAddress: String): Boolean {
        return client.getConnectStatus(bluetoothAddress) == STATE_CONNECTED &&
                writeCharacters != null &&
                writeService != null
    }

    private fun connectInternal(bluetoothAddress: String) {

        TGLog.i(TAG, "[connectInternal] address = $bluetoothAddress")
        TGLog.i(TAG, "[connectInternal] connectStatus = ${client.getConnectStatus(bluetoothAddress)}  (STATE_CONNECTED = $STATE_CONNECTED)")

        // Each attempt allows 10 s to connect and 10 s to discover services, independent of the
        // overall timeout.
        val options = BleConnectOptions.Builder()
            .setConnectTimeout(CONNECT_TIMEOUT_MS)
            .setServiceDiscoverTimeout(SERVICE_DISCOVER_TIMEOUT_MS)
            .build()

        client.connect(bluetoothAddress, options) { code, profile ->
            onResponse(bluetoothAddress, code, profile)
        }

        TGLog.i(TAG, "[connectInternal] request ...")
    }

    private fun onResponse(bluetoothAddress: String, code: Int, profile: BleGattProfile) {

        TGLog.i(TAG, "[connectInternal][onResponse] code = $code")

        // destroy or the timeout may have ended the run while this request was pending. Such a
        // response must not report a result or schedule a retry.
        if (!active) {
            TGLog.i(TAG, "[connectInternal][onResponse] ignore.")
            return
        }

        // Only a successful connect with discovered services is scanned. Otherwise the code falls
        // through and checks whatever UUIDs are already stored.
        if (code == REQUEST_SUCCESS) {
            val services = profile.services

            if (services != null) {
                TGLog.i(TAG, "[connectInternal][onResponse] SUCCESS")
                // Requests a 256-byte MTU without waiting for it; the reply is only logged, and
                // the scan below runs whatever its outcome.
                client.requestMtu(bluetoothAddress, MTU) { status, mtu ->
                    onRequestMtuResponse(status, mtu)
                }

                // 找出可写的 Service 和 Character
                TGLog.i(TAG, "[connectInternal][onResponse]     services:")

                for (service in services) {
                    TGLog.i(TAG, "[connectInternal][onResponse]        bleGattService: ${service.uuid}")

                    val characters = service.characters ?: continue
                    for (character in characters) {

                        TGLog.i(TAG, "[connectInternal][onResponse]            character: ${character.uuid}")
                        TGLog.i(TAG, "[connectInternal][onResponse]                property: ${character.property}")

                        // Example: a property of PROPERTY_WRITE (0x08) alone gives writeFlag true
                        // and notifyFlag false, so it is chosen; 0x18 has both bits set and is
                        // skipped. Later matches overwrite earlier ones, so the last match in
                        // discovery order wins.
                        val writeFlag = (character.property and BluetoothGattCharacteristic.PROPERTY_WRITE) > 0
                        val notifyFlag = (character.property and BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0

                        TGLog.i(TAG, "[connectInternal][onResponse]                    writeFlag: $writeFlag")
                        TGLog.i(TAG, "[connectInternal][onResponse]                    notifyFlag: $notifyFlag")

                        if (writeFlag && !notifyFlag) {
                            writeCharacters = character.uuid
                            writeService = service.uuid
                        }
                    }
                }
            }
        }

        // 是否连接成功，只要有想要的数据，无需检测 code 的值
        val connected = isConnected(bluetoothAddress)
        TGLog.i(TAG, "[connectInternal][onResponse] writeCharacters = ${writeCharacters}")
        TGLog.i(TAG, "[connectInternal][onResponse] writeService = ${writeService}")
        TGLog.i(TAG, "[connectInternal][onResponse] connected = $connected")

        // Calling destroy after reporting cancels the pending timeout, so no error follows the
        // success.
        if (connected) {
            TGLog.i(TAG, "[connectInternal][onResponse] notify success")
            callback?.accept(Ret.success())
            destroy()
        } else {
            TGLog.i(TAG, "[connectInternal][onResponse] failed, retry in $NO_DELAY ms")
            // With NO_DELAY at 0 ms, the next attempt runs as soon as the main looper is free.
            // Clearing first keeps at most one retry pending.
            retryHandler.removeCallbacksAndMessages(null)
            retryHandler.postDelayed({ retryConnect(bluetoothAddress) }, NO_DELAY)
        }
    }

    /**
     * Runs only from retryHandler, whose pending posts destroy removes. Any response this attempt
     * produces after the run ends is dropped by the active check in onResponse.
     */
    private fun retryConnect(bluetoothAddress: String) {
        connectInternal(bluetoothAddress)
    }

    private fun onRequestMtuResponse(status: Int, mtu: Int?) {
        TGLog.i(TAG, "[connectInternal][onResponse] requestMtu response = $status")
    }
}
