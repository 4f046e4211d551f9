/*
 * Joins the phone's Wi-Fi to a named access point and reports one result through callback. connect
 * stamps startTime and starts tryConnect, which polls scan results every INTERVAL ms until the
 * SSID appears. It then adds the network and hands over to waitForConnected, which polls the
 * connection state the same way. Both phases share one startTime, so timeout bounds scanning and
 * joining together. destroy clears the pending retry.
 */
package com.brirolin.feature.binding.connect.ap

import android.content.Context
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.core.util.Consumer
import com.brirolin.core.data.structure.Ret
import com.brirolin.module.core.wifi.scan.WiFiScanManager
import com.brirolin.feature.binding.constants.DeviceBindingError
import com.tg.appcommon.android.TGWifiUtil

class AccessPointConnect constructor(private val context: Context) {

    companion object {
        const val INTERVAL = 2000L
        const val TIMEOUT = 20000L
    }

    /**
     * Limit in milliseconds for the whole attempt, counted from connect(); it defaults to 20000
     * and may be changed before connect is called.
     */
    var timeout = TIMEOUT
    private var startTime = 0L

    private val handler = Handler(Looper.getMainLooper())

    var callback: Consumer<Ret>? = null

    private fun tryConnect(apName: String, apPwd: String?) {
        // With the defaults, a missing SSID is rescanned about ten times, every 2 s for just over
        // 20 s, before ERROR_ACCESS_POINT_NOT_EXIST is reported.
        if (System.currentTimeMillis() - startTime > timeout) {
            handler.removeCallbacksAndMessages(null)
            callback?.accept(Ret.error(DeviceBindingError.ERROR_ACCESS_POINT_NOT_EXIST, "ap not exist"))
            return
        }

        val results = TGWifiUtil.noSameName(TGWifiUtil.getWifiScanResult(context))

        var scanExist = false
        var security: Boolean = false
        var capabilities = ""
        // Empty SSIDs are skipped; if several results match, the last one's security and
        // capabilities are used.
        results?.forEach { scanResult ->
            if (!TextUtils.isEmpty(scanResult.SSID)) {
                if (scanResult.SSID == apName) {
                    scanExist = true
                    security = TGWifiUtil.isWiFiSecurity(scanResult)
                    capabilities = scanResult.capabilities
                }
            }
        }

        if (scanExist) {
            // A secured network with no password fails at once and is not retried; an open network
            // ignores apPwd.
            if (security && TextUtils.isEmpty(apPwd)) {
                callback?.accept(Ret.error(DeviceBindingError.ERROR_ACCESS_POINT_PASSWORD_REQUIRED, "password required!"))
            } else {
                addWifiNetwork(apName, apPwd, security, capabilities)
            }
        } else {
            // Clearing before posting keeps only one poll step queued on the handler.
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed({
                tryConnect(apName, apPwd)
            }, INTERVAL)
        }
    }

    fun connect(apName: String, apPwd: String?) {
        startTime = System.currentTimeMillis()
        tryConnect(apName, apPwd)
    }

    fun destroy() {
        handler.removeCallbacksAndMessages(null)
    }

    fun isConnected(apName: String): Boolean {
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wm.connectionInfo
        // connectionInfo reports the SSID in quotes, so they are stripped before comparing; a
        // match also requires supplicant state COMPLETED.
        val currentApName: String = wifiInfo?.ssid?.replace("\"", "") ?: ""
        return currentApName == apName && wifiInfo?.supplicantState == SupplicantState.COMPLETED
    }

    private fun addWifiNetwork(apName: String, apPwd: String?, security: Boolean, capabilities: String?) {
        // Removes any saved configuration for this SSID before a fresh one is added.
        TGWifiUtil.removeWifi(apName, context)

        if (security) {
            WiFiScanManager.scanner().addCameraWifiImpl(
                apName,
                apPwd,
                context,
                true,
                TGWifiUtil.getWifiCipher(capabilities)
            )
        } else {
            WiFiScanManager.scanner().addCameraWifi(apName, context)
        }
        waitForConnected(apName)
    }

    private fun waitForConnected(apName: String) {
        // The timeout still counts from connect(), so a slow scan leaves less time for joining.
        if (System.currentTimeMillis() - startTime > timeout) {
            handler.removeCallbacksAndMessages(null)
            callback?.accept(Ret.error(DeviceBindingError.ERROR_ACCESS_POINT_CONNECT_TIMEOUT, "ap connect timeout"))
            return
        }
        if (isConnected(apName)) {
            callback?.accept(Ret.success())
        } else {
            handler.removeCallbacksAndMessages(null)
            handler.postDelayed({
                waitForConnected(apName)
            }, INTERVAL)
        }
    }

}
