/*
 * Finds a device access point in the Wi-Fi scan results, optionally joins it, and reports through
 * Callback. start(boolean) resets the counters and reads the latest scan results. If the SSID is
 * missing, it requests a scan and looks again every 5 s, reporting ERROR_AP_NOT_EXIST once the
 * retries run out. If the SSID is found, it either reports onScanned with the security flag, or
 * removes the saved network, joins it and polls every 3 s until connected or
 * ERROR_AP_CONNECT_FAILED. Wi-Fi connected broadcasts each trigger one check without retry.
 * destroy cancels every pending retry and unregisters the receiver.
 */
package com.brirolin.module.add.connect;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.brirolin.module.core.wifi.scan.WiFiScanManager;
import com.tg.appcommon.android.TGLog;
import com.tg.appcommon.android.TGWifiUtil;
import com.tg.appcommon.android.WifiBroadcastReceiver;
import com.tg.appcommon.android.WifiBroadcastReceiverHelper;

/**
 * 连接到设备的 AP，开始建立设备网络
 */
@Deprecated
public class DeviceApConnect {

    private static final String TAG = "DeviceApConnect";

    /**
     * Scans run at scanCount 0 to 9, which gives 10 rescans 5 s apart, so ERROR_AP_NOT_EXIST comes
     * about 50 s after start.
     */
    private static final int MAX_SCAN_COUNT = 10;
    private static final int SCAN_RETRY_DELAY_MS = 5000;

    /**
     * One first check plus 5 rechecks 3 s apart, so ERROR_AP_CONNECT_FAILED comes about 15 s after
     * the join request.
     */
    private static final int MAX_CHECK_COUNT = 5;
    private static final int CHECK_RETRY_DELAY_MS = 3000;

    public static final int ERROR_AP_NOT_EXIST = 1;
    public static final int ERROR_AP_CONNECT_FAILED = 2;

    private final Context context;
    private final String targetApName;
    private String targetApPassword;
    /**
     * Once a scan finds the AP, apExists stays true for the instance; start does not clear it.
     */
    private boolean apExists = false;
    private String apCapabilities;
    private final Callback callback;
    /**
     * Each retry chain has its own handler on the main looper, so removeCallbacksAndMessages(null)
     * on one leaves the other chains in place.
     */
    private final Handler mainHandler;
    private final Handler scanHandler;
    private final Handler checkHandler;
    private int scanCount = 0;
    private int checkCount = 0;
    private boolean apSecurity = false;
    private final WifiBroadcastReceiverHelper wifiReceiverHelper = new WifiBroadcastReceiverHelper();

    private DeviceApConnect(Context context, String apName, String apPassword, Callback callback) {
        this.context = context;
        this.targetApName = apName;
        this.targetApPassword = apPassword;
        this.callback = callback;
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.scanHandler = new Handler(Looper.getMainLooper());
        this.checkHandler = new Handler(Looper.getMainLooper());
        wifiReceiverHelper.registerReceiver(context);
        wifiReceiverHelper.setReceiverListener(new WifiBroadcastReceiver.WifiBroadcastReceiverListener() {
            @Override
            public void onUnavailable() {

            }

            @Override
            public void onWifiConnected() {
                TGLog.i(TAG, "[WifiBroadcastReceiver][onWifiConnected]");
                // Each broadcast checks once without retry; a success here also ends the retry
                // loop, so that loop does not report onConnected again.
                checkApConnected();
            }

            @Override
            public void onWifiListChanged() {

            }
        });
        TGLog.i(TAG, "new instance : targetApName = " + targetApName);
        TGLog.i(TAG, "new instance : targetApPassword empty = " + TextUtils.isEmpty(targetApPassword));
    }

    /**
     * 连接 热点
     */
    private void connectToAp() {
        TGLog.i(TAG, "connectAp ...");
        // The saved network for this SSID is removed first, so the join uses the current password
        // and cipher.
        TGWifiUtil.removeWifi(targetApName, context);
        // The security flag from the matching scan result chooses between the open-network call
        // and the password plus cipher call.
        if (apSecurity) {
            WiFiScanManager.scanner().addCameraWifiImpl(targetApName, targetApPassword, context,
                    true, TGWifiUtil.getWifiCipher(apCapabilities));
        } else {
            WiFiScanManager.scanner().addCameraWifi(targetApName, context);
        }
        verifyApConnected(true);
    }

    @Deprecated
    public interface Callback {

        /**
         * 扫描到热点，参数为热点是否加密
         */
        void onScanned(boolean hasPassword);

        /**
         * AP 已经连接上
         */
        void onConnected();

        /**
         * 错误回调
         */
        void onError(int error);
    }

    @Deprecated
    public static DeviceApConnect create(Context context, String apName, String apPassword, Callback callback) {
        return new DeviceApConnect(context, apName, apPassword, callback);
    }

    private void updateApExistStatus(boolean connect) {
        TGLog.i(TAG, "updateApExistStatus: ... connectAfterScan = " + connect);
        // The first exact, case-sensitive SSID match sets the security flag and capabilities;
        // empty SSIDs are skipped.
        for (ScanResult result : TGWifiUtil.noSameName(TGWifiUtil.getWifiScanResult(context))) {
            if (TextUtils.isEmpty(result.SSID)) {
                continue;
            }
            if (result.SSID.equals(targetApName)) {
                apSecurity = TGWifiUtil.isWiFiSecurity(result);
                apCapabilities = result.capabilities;
                apExists = true;
                break;
            }
        }
        if (apExists) {
            TGLog.i(TAG, "updateApExistStatus: found !    isWifiSecurity = " + apSecurity);
            TGLog.i(TAG, "updateApExistStatus: found !    deviceWifiCapabilities = " + apCapabilities);
            if (connect) {
                connectToAp();
            } else {
                callback.onScanned(apSecurity);
            }
        } else {
            TGLog.i(TAG, "updateApExistStatus: ap not exist ! ");
            if (scanCount < MAX_SCAN_COUNT) {
                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                // A scan is requested only while Wi-Fi is on, but a retry is still scheduled and
                // counted, so with Wi-Fi off the count runs down.
                if (wm.isWifiEnabled()) {
                    wm.startScan();
                }
                TGLog.i(TAG, "updateApExistStatus: scan later , apScanCount = " + scanCount);
                // Any pending retry is cleared first, so only one scan chain runs at a time.
                scanHandler.removeCallbacksAndMessages(null);
                scanHandler.postDelayed(() -> updateApExistStatus(connect), SCAN_RETRY_DELAY_MS);
                scanCount++;
            } else {
                TGLog.i(TAG, "updateApExistStatus: ERROR_AP_NOT_EXIST");
                callback.onError(ERROR_AP_NOT_EXIST);
            }
        }
    }

    @Deprecated
    public void checkApConnected() {
        verifyApConnected(false);
    }

    @Deprecated
    public void connectByManual() {
        context.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
    }

    @Deprecated
    public void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
        scanHandler.removeCallbacksAndMessages(null);
        checkHandler.removeCallbacksAndMessages(null);
        try {
            wifiReceiverHelper.unregisterReceiver(context);
        } catch (Throwable ignored) {
        }
    }

    @Deprecated
    public void setApPassword(String password) {
        targetApPassword = password;
    }

    @Deprecated
    public void start() {
        TGLog.i(TAG, "connect: ...");
        // start(boolean) resets scanCount again and also clears checkCount.
        scanCount = 0;
        start(true);
    }

    /**
     * 检索 扫描 AP ，链接 AP
     */
    @Deprecated
    public void start(boolean connectNow) {
        TGLog.i(TAG, "connect: ...");
        scanCount = 0;
        checkCount = 0;
        updateApExistStatus(connectNow);
    }

    private void verifyApConnected(boolean retry) {
        TGLog.i(TAG, "checkApConnected ... withRetry = " + retry);
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wm == null) {
            return;
        }
        WifiInfo wifiInfo = wm.getConnectionInfo();
        if (wifiInfo == null) {
            return;
        }
        // The quotes Android puts around the SSID are removed so it can be compared with
        // targetApName.
        String connectedWifi = wifiInfo.getSSID().replace("\"", "");
        if (connectedWifi == null) {
            return;
        }
        TGLog.i(TAG, "checkApConnected: connected wifi = " + connectedWifi);
        TGLog.i(TAG, "checkApConnected: WIFI connection state: " + wifiInfo.getSupplicantState());
        // Both the SSID and the COMPLETED supplicant state are required, so a join that has not
        // finished does not count as connected.
        if (connectedWifi.equals(targetApName) &&
                wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
            TGLog.i(TAG, "checkApConnected: all complete.");
            // Pending rechecks are cancelled, so onConnected is not followed by another check or a
            // late error.
            checkHandler.removeCallbacksAndMessages(null);
            callback.onConnected();
        } else {
            // Without retry, a mismatch returns silently; only the connectToAp path keeps polling.
            if (retry) {
                if (checkCount < MAX_CHECK_COUNT) {
                    TGLog.i(TAG, "checkApConnected: not target wifi , check after " + CHECK_RETRY_DELAY_MS);
                    checkHandler.removeCallbacksAndMessages(null);
                    checkHandler.postDelayed(() -> verifyApConnected(retry), CHECK_RETRY_DELAY_MS);
                    checkCount++;
                } else {
                    TGLog.i(TAG, "checkApConnected: ERROR_AP_CONNECT_FAILED");
                    checkHandler.removeCallbacksAndMessages(null);
                    callback.onError(ERROR_AP_CONNECT_FAILED);
                }
            }
        }
    }
}
