/*
 * Scans for nearby Bluetooth devices in repeated rounds, filters them by name through a matching
 * rule, and reports the growing list to the listener. start arms a timeout for duration and runs a
 * round. Each round checks location permission and that Bluetooth is on, searches classic and LE
 * devices, and schedules the next round. Found devices accumulate in searchedDevices. stop clears
 * the started flag and both handlers, which ends the retry chain; the timeout also calls stop and
 * reports an error only if nothing was found.
 */
package com.brirolin.feature.binding.search

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.core.app.ActivityCompat
import androidx.core.util.Consumer
import com.inuker.bluetooth.library.BluetoothClient
import com.inuker.bluetooth.library.ClientManager
import com.inuker.bluetooth.library.search.SearchRequest
import com.inuker.bluetooth.library.search.SearchResult
import com.inuker.bluetooth.library.search.response.SearchResponse
import com.brirolin.core.data.structure.Resp
import com.brirolin.feature.binding.constants.DeviceBindingError
import com.tg.appcommon.android.TGLog

/**
 * Brirolin ble device search
 *
 * @property listener invoked one-by-one, at each time the list of found devices will contain at least one item.
 */
internal class DeviceBindingSearchBluetooth(
    private val context: Context,
    private val listener: Consumer<Resp<List<SearchedDevice>>>
) : DeviceBindingSearch {
    companion object {
        private const val logTag = "_DeviceBindingSearchBluetooth_"
        private const val classicScanDuration = 5000
        private const val leScanDuration = 5000
        /**
         * Gap between round starts; with the 90 s default, rounds begin at 0, 12, 24 ... 84 s,
         * eight in all, before the timeout removes the pending retry.
         */
        private const val retryDelayMs = 12 * 1000L
        private const val defaultDuration = 90 * 1000L
    }

    /**
     * Matching rule, you may disable matching to get all bluetooth devices found by modifying this.
     *
     */
    var matchingRule: MatchingRule? = DefaultIotDeviceMatchingRule()

    /**
     * Duration to search
     * default 90 seconds
     *
     */
    var duration: Long = defaultDuration

    /**
     * Separate handlers let stop cancel retries and the timeout with
     * removeCallbacksAndMessages(null); both run their callbacks on the main thread.
     */
    private val retryHandler = Handler(Looper.getMainLooper())
    private val timeoutHandler = Handler(Looper.getMainLooper())
    private var started = false
    /**
     * Neither start nor stop clears this list, so entries from earlier searches remain and count
     * toward the timeout check.
     */
    private val searchedDevices = ArrayList<SearchedDevice>()
    private val bluetoothClient: BluetoothClient = ClientManager.getClient()

    private fun onTimeout() {
        TGLog.i(logTag, "[time-out] ")
        stop()
        // If devices were already reported, the search just ends silently; only an empty list
        // turns into ERROR_TIMEOUT.
        if (searchedDevices.size < 1) {
            listener.accept(Resp.error(DeviceBindingError.ERROR_TIMEOUT, "timeout, nothing searched in $duration ms"))
        }
    }

    private fun onRetryDelay() {
        // started is false after stop, so a retry callback that still runs after stop does not
        // begin another round.
        if (started) {
            TGLog.i(logTag, "[startInternal][reach-retry-delay] current searched size = ${searchedDevices.size}")
            startInternal()
        } else {
            TGLog.i(logTag, "[startInternal][reach-retry-delay] not started, no more retry.")
        }
    }

    fun enableBluetooth() {
        bluetoothClient.openBluetooth()
    }

    fun isBluetoothEnabled(): Boolean {
        return bluetoothClient.isBluetoothOpened
    }

    /**
     * Start background searching
     *
     */
    override fun start() {
        TGLog.i(logTag, "[start] ")
        // Cancels any search, retry or timeout from an earlier start, so calling start twice
        // leaves one timeout and one retry chain.
        stop() // to make sure
        started = true

        timeoutHandler.postDelayed({
            onTimeout()
        }, duration)

        startInternal()
    }

    /**
     * stop background searching
     *
     */
    override fun stop() {
        TGLog.i(logTag, "[stop] ")
        started = false
        bluetoothClient.stopSearch()

        retryHandler.removeCallbacksAndMessages(null)
        timeoutHandler.removeCallbacksAndMessages(null)
    }

    private fun startInternal() {
        // Either fine or coarse location is enough. On failure the error is reported and stop
        // cancels the timeout, so no timeout error follows. These checks rerun every round, so
        // losing permission or Bluetooth mid-search ends it the same way.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
        ) {
            TGLog.i(logTag, "[startInternal] location permission not granted")
            listener.accept(Resp.error(DeviceBindingError.ERROR_LOCATION_PERMISSION_NOT_GRANTED, "location permission not granted"))
            stop()
            return
        }
        if (!bluetoothClient.isBluetoothOpened) {
            TGLog.i(logTag, "[startInternal] phone bluetooth not enabled")
            listener.accept(Resp.error(DeviceBindingError.ERROR_BLUETOOTH_NOT_ENABLED, "phone bluetooth not enabled"))
            stop()
            return
        }
        TGLog.i(logTag, "[startInternal] ...")
        // start scanning
        val request = SearchRequest.Builder()
            .searchBluetoothClassicDevice(classicScanDuration)
            .searchBluetoothLeDevice(leScanDuration)
            .build()
        bluetoothClient.search(request, object : SearchResponse {
            override fun onSearchStarted() {
                TGLog.i(logTag, "[startInternal][onSearchStarted] ")
            }

            override fun onDeviceFounded(result: SearchResult?) {
                if (result == null) {
                    // ignore
                } else {
                    // Empty or placeholder names only skip this log line; the device still goes on
                    // to the matching rule below.
                    if (TextUtils.isEmpty(result.name) || "NULL" == result.name || ("" == result.name.trim())) {
                        // ignore NULL name
                    } else {
                        TGLog.i(logTag, "[startInternal][onDeviceFounded] name: ${result.name}")
                    }
                    // With a null matchingRule the comparison is null != false, which is true, so
                    // every device is accepted; otherwise the rule's result decides.
                    if (matchingRule?.match(result.name) != false) {
                        val searchedDevice = SearchedDevice(result.name, result.address)
                        TGLog.i(logTag, "[startInternal][onDeviceFounded] matched: $searchedDevice")
                        // Duplicates are decided by SearchedDevice equality, so a device seen
                        // again in a later round is not reported twice.
                        if (!searchedDevices.contains(searchedDevice)) {
                            TGLog.i(logTag, "[startInternal][onDeviceFounded]     add to collection")
                            searchedDevices.add(searchedDevice)
                            // Passes the live list rather than a copy, so the listener's reference
                            // reflects later additions.
                            listener.accept(Resp.success(searchedDevices))
                        }
                    }
                }
            }

            override fun onSearchStopped() {
                TGLog.i(logTag, "[startInternal][onSearchStopped] ")
            }

            override fun onSearchCanceled() {
                TGLog.i(logTag, "[startInternal][onSearchCanceled] ")
            }
        })
        TGLog.i(logTag, "[startInternal] started.")

        // delay to rerun
        retryHandler.postDelayed({
            onRetryDelay()
        }, retryDelayMs)
    }
}
