/*
 * Polls the phone's Wi-Fi scan results for a fixed duration and reports the SSIDs that pass a
 * matching rule. start arms a timeout and runs a round. Each round checks fine location permission
 * and that Wi-Fi is on, requests a scan, reads the current results, filters them, and reposts
 * itself after retryDelayMs. Each round replaces foundSsids, so the listener sees only the latest
 * round's matches. The timeout ends the loop and reports ERROR_TIMEOUT if the last round matched
 * nothing.
 */
package com.brirolin.feature.binding.search

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.core.app.ActivityCompat
import androidx.core.util.Consumer
import com.brirolin.core.data.structure.Resp
import com.brirolin.feature.binding.constants.DeviceBindingError
import com.tg.appcommon.android.TGLog
import com.tg.appcommon.android.TGWifiUtil

/**
 * Brirolin iot device wifi search
 *
 * @property listener invoked one-by-one, at each time the list of found devices will contain at least one item.
 */
internal open class DeviceBindingSearchWiFi(
    private val context: Context,
    private val listener: Consumer<Resp<List<String>>>
) : DeviceBindingSearch {
    companion object {
        private const val logTag = "DeviceBindingSearchWiFi_"
        /**
         * With the 10 s default, rounds start at 0, 3, 6 and 9 s; the timeout at 10 s removes the
         * retry due at 12 s.
         */
        private const val retryDelayMs = 3000L
        private const val defaultDuration = 10 * 1000L
    }

    /**
     * Matching rule, you may disable matching to get all wifi device found by modifying this.
     *
     */
    var matchingRule: MatchingRule? = DefaultWiFiMatchingRule()

    /**
     * Duration to search
     * default 10 seconds
     *
     */
    var duration: Long = defaultDuration

    private val retryHandler = Handler(Looper.getMainLooper())
    private val timeoutHandler = Handler(Looper.getMainLooper())
    /**
     * Replaced wholesale each round; the timeout checks what the last round left here.
     */
    private val foundSsids = ArrayList<String>()

    private fun onTimeout() {
        TGLog.i(logTag, "[time-out] ")
        stop()
        if (foundSsids.size < 1) {
            TGLog.i(logTag, "[time-out] nothing searched")
            listener.accept(Resp.error(DeviceBindingError.ERROR_TIMEOUT, "nothing searched"))
        }
    }

    private fun onRetry() {
        startInternal()
    }

    /**
     * Start background searching
     *
     */
    override fun start() {
        // Clears any earlier timeout and retry, so repeated start calls do not run parallel loops.
        stop() // to make sure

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
        // No flag is kept; removing the posted callbacks is the only thing that ends the loop, and
        // no system scan is cancelled here.
        timeoutHandler.removeCallbacksAndMessages(null)
        retryHandler.removeCallbacksAndMessages(null)
    }

    private fun startInternal() {
        // Only fine location counts here. On failure the error is reported and stop cancels the
        // timeout, so no timeout error follows.
        val isLocationPermissionGranted = ActivityCompat.checkSelfPermission(context,
            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        TGLog.i(logTag, "[start] isLocationPermissionGranted = $isLocationPermissionGranted")
        if (!isLocationPermissionGranted) {
            listener.accept(Resp.error(DeviceBindingError.ERROR_LOCATION_PERMISSION_NOT_GRANTED, "location permission not granted"))
            stop()
            return
        }
        val wifiManager: WifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        TGLog.i(logTag, "[start] isWifiEnabled() = ${wifiManager.isWifiEnabled}")
        if (wifiManager.isWifiEnabled) {
            // startScan only requests a scan, so results read right after it may come from an
            // earlier one; later rounds pick up newer results.
            wifiManager.startScan()
            val scanResult = TGWifiUtil.noSameName(TGWifiUtil.getWifiScanResult(context))
            val filtered = ArrayList<String>()
            scanResult?.forEach {
                TGLog.i(logTag, "[start] SSID = $it")
                // A null rule accepts every SSID; the default accepts names that
                // DefaultIotDeviceMatchingRule rejects. Empty SSIDs are dropped even when matched.
                val isMatched = (matchingRule?.match(it.SSID) != false)
                if (!TextUtils.isEmpty(it.SSID) && isMatched) {
                    filtered.add(it.SSID)
                }
            }
            foundSsids.clear()
            foundSsids.addAll(filtered)

            // An empty round reports nothing but still empties foundSsids, so the timeout reports
            // an error even if an earlier round had matches.
            if (filtered.size > 0) {
                listener.accept(Resp.success(foundSsids))
            }
            // Rescheduled only when Wi-Fi is on; the error branches end the loop instead.
            retryHandler.postDelayed({
                onRetry()
            }, retryDelayMs)
        } else {
            // wifi disabled
            listener.accept(Resp.error(DeviceBindingError.ERROR_WIFI_NOT_ENABLED, "wifi not enabled"))
            stop()
        }
    }
}
