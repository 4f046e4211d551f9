/*
 * Repeatedly scans nearby Wi-Fi for device access points whose SSID satisfies an ApMatchRule, and
 * reports matched and other networks through Callback. startScan checks location permission and
 * Wi-Fi state, starts a system scan, registers a receiver that refreshes results whenever the list
 * changes, refreshes once at once and counts the pass. Until the count reaches the maximum, a
 * main-looper Handler re-runs startScan every 3 seconds. The final pass reports
 * ERROR_DEVICE_AP_NOT_FOUND if nothing matched, then onFinish. stopScan cancels pending passes and
 * unregisters the receiver.
 */
package com.brirolin.module.add.ap;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.tg.appcommon.android.TGLog;
import com.tg.appcommon.android.TGWifiUtil;
import com.tg.appcommon.android.WifiBroadcastReceiver;
import com.tg.appcommon.android.WifiBroadcastReceiverHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Deprecated
public class DeviceApScanner {

    private static String TAG = "DeviceApScanner";

    private static final int MSG_SCAN = 1;
    private static final int SCAN_INTERVAL_MS = 3000;            //扫描间隔 ms
    /**
     * With the defaults, 15 passes 3 s apart take roughly 45 s in total.
     */
    private static final int DEFAULT_MAX_SCAN_COUNT = 15;    //默认扫描次数（每次3秒）

    private int maxScanCount = DEFAULT_MAX_SCAN_COUNT;
    /**
     * Passes made since creation or the last restartScan; startScan by itself never resets it.
     */
    private int scanCount = 0;
    private WifiBroadcastReceiverHelper wifiReceiverHelper = new WifiBroadcastReceiverHelper();

    /**
     * On a final pass with no match, onError(ERROR_DEVICE_AP_NOT_FOUND) comes before onFinish.
     */
    @Deprecated
    public interface Callback {

        /**
         * Wi-Fi刷新回调
         *
         * @param wifiScanResults 扫描到的Wi-Fi列表
         */
        void onWiFiRefresh(List<ScanResult> wifiScanResults);

        /**扫描结束
         *
         * 超过最大扫描次数时调用
         */
        void onFinish();

        /**
         * 错误提示
         *
         * @param error 错误码，参考
         *              ERROR_DEVICE_AP_NOT_FOUND
         *              ERROR_PHONE_WIFI_NOT_ENABLED
         *              ERROR_PERMISSION_NOT_GRANTED
         */
        void onError(int error);

        /**
         * 通配符匹配到的设备AP
         *
         * @param apScanResults 设备AP列表
         */
        void onDeviceApRefresh(List<ScanResult> apScanResults);
    }

    /**
     * 错误提示，无法找到设备AP
     */
    public static final int ERROR_DEVICE_AP_NOT_FOUND = 1;

    /**
     * 错误提示，手机wifi没有打开
     */
    public static final int ERROR_PHONE_WIFI_NOT_ENABLED = 2;

    /**
     * 错误提示，没有位置权限
     */
    public static final int ERROR_PERMISSION_NOT_GRANTED = 3;


    private final Context context;                  //上下文
    private final ApMatchRule matchRule;            //规则
    private final Callback callback;                //回调
    private final ScanHandler handler;              //Handler
    /**
     * Both lists are reused: each refresh clears and refills the same instances handed to the
     * callbacks, so a callback that keeps a reference sees later changes.
     */
    private final List<ScanResult> apScanResults;   // 被通配符匹配到的AP
    private final List<ScanResult> wifiScanResults; // 附近的其他AP

    private DeviceApScanner(Context ctx, ApMatchRule matchRule, Callback callback) {
        this.context = ctx;
        this.matchRule = matchRule;
        this.callback = callback;
        this.handler = new ScanHandler(this);
        this.apScanResults = new ArrayList<>();
        this.wifiScanResults = new ArrayList<>();
    }

    /**
     * 刷新设备AP列表
     */
    private void refreshResult() {
        List<ScanResult> scanResults = TGWifiUtil.noSameName(TGWifiUtil.getWifiScanResult(context));

        TGLog.i(TAG, "refreshResult: scanResults.size = " + scanResults.size());

        apScanResults.clear();
        wifiScanResults.clear();

        for (ScanResult scanResult : scanResults) {
            TGLog.i(TAG, "refreshResult: filtering SSID = " + scanResult.SSID);
            // Empty SSIDs never enter the AP list, but they still go to the Wi-Fi list whenever
            // the rule rejects them.
            if (!TextUtils.isEmpty(scanResult.SSID)) {
                if (matchRule.match(scanResult.SSID) && !apScanResults.contains(scanResult)) {
                    apScanResults.add(scanResult);
                }
            }

            if (!matchRule.match(scanResult.SSID) && !wifiScanResults.contains(scanResult)) {
                wifiScanResults.add(scanResult);
            }
        }

        // Both lists are ordered alphabetically by SSID before they are reported.
        Collections.sort(wifiScanResults, (o1, o2) -> o1.SSID.compareTo(o2.SSID));
        Collections.sort(apScanResults, (o1, o2) -> o1.SSID.compareTo(o2.SSID));

        callback.onDeviceApRefresh(apScanResults);
        callback.onWiFiRefresh(wifiScanResults);

        TGLog.i(TAG, "refreshResult: apScanResults.size = " + apScanResults.size());
        TGLog.i(TAG, "refreshResult: wifiScanResults.size = " + wifiScanResults.size());
    }

    /**
     * 简单快速创建一个设备AP扫描器，默认15次，每次间隔3秒
     *
     * @param context   上下文
     * @param matchRule 匹配规则
     */
    @Deprecated
    public static DeviceApScanner create(Context context, ApMatchRule matchRule, Callback callback) {
        return new DeviceApScanner(context, matchRule, callback);
    }

    /**
     * 重新开始扫描（扫描次数清零）
     */
    @Deprecated
    public void restartScan() {
        scanCount = 0;
        startScan();
    }

    /**
     * 最大扫描次数
     *
     * @param count 次数
     */
    @Deprecated
    public void setMaxScanCount(int count) {
        // Checked after each pass's increment: a value of 1 or less makes the first pass the last.
        this.maxScanCount = count;
    }

    /**
     * 开始扫描
     * <p>
     * 每隔3秒扫描一次，超过最大扫描次数后回调Callback.onFinish()
     */
    @Deprecated
    public void startScan() {
        // Clears any pending pass and the previous receiver, so repeated calls do not queue extra
        // delayed passes.
        stopScan();

        boolean isLocationPermissionGranted = ActivityCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        TGLog.i(TAG, "startScan: isLocationPermissionGranted = " + isLocationPermissionGranted);

        // Without location permission the pass ends before counting or scheduling, so no retry
        // follows.
        if (!isLocationPermissionGranted) {
            callback.onError(ERROR_PERMISSION_NOT_GRANTED);
            return;
        }

        // A disabled Wi-Fi radio gives ERROR_PHONE_WIFI_NOT_ENABLED and likewise ends scanning
        // without a retry.
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        TGLog.i(TAG, "startScan: isWifiEnabled() = " + wifiManager.isWifiEnabled());

        //检查Wi-Fi有没有开启
        if (wifiManager.isWifiEnabled()) {
            //开启扫描
            wifiManager.startScan();
        } else {
            callback.onError(ERROR_PHONE_WIFI_NOT_ENABLED);
            return;
        }

        // From here on, each Wi-Fi list change calls refreshResult until stopScan unregisters the
        // receiver.
        wifiReceiverHelper.registerReceiver(context);
        wifiReceiverHelper.setReceiverListener(new WifiBroadcastReceiver.WifiBroadcastReceiverListener() {
            @Override
            public void onWifiListChanged() {
                TGLog.i(TAG, "startScan: onWifiListChanged");
                refreshResult();
            }

            @Override
            public void onWifiConnected() {

            }

            @Override
            public void onUnavailable() {

            }
        });

        // Reports results right away instead of waiting for the next list change.
        refreshResult();

        scanCount++;

        // With the default maximum of 15, passes 1 to 14 start another scan and post MSG_SCAN 3 s
        // later; pass 15 finishes.
        TGLog.i(TAG, "startScan: currentScanCount = " + scanCount);
        TGLog.i(TAG, "startScan: apScanResults.size = " + apScanResults.size());

        //超过了指定的扫描次数
        if (scanCount >= maxScanCount) {
            // Only the last pass decides that no device AP was seen, and it judges only from the
            // latest refresh.
            if (apScanResults.size() < 1) {
                callback.onError(ERROR_DEVICE_AP_NOT_FOUND);    //超时没有扫描到设备AP
            }
            callback.onFinish();
        } else {
            //刷新Wi-Fi列表，调用Wi-Fi扫描广播的接收者
            wifiManager.startScan();
            //延时再次扫描
            handler.sendEmptyMessageDelayed(MSG_SCAN, SCAN_INTERVAL_MS);
        }
    }

    /**
     * 停止扫描
     */
    @Deprecated
    public void stopScan() {
        TGLog.i(TAG, "stopScan: ");
        // A null token removes every pending message and callback on this handler, including the
        // next MSG_SCAN.
        handler.removeCallbacksAndMessages(null);
        wifiReceiverHelper.unregisterReceiver(context);
    }

    /**
     * Runs on the main looper and holds the scanner weakly, so a queued pass does not keep the
     * scanner reachable.
     */
    private static class ScanHandler extends Handler {

        private WeakReference<DeviceApScanner> scannerRef;

        public ScanHandler(DeviceApScanner scanner) {
            super(Looper.getMainLooper());
            this.scannerRef = new WeakReference<DeviceApScanner>(scanner);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SCAN) {
                if (scannerRef != null && scannerRef.get() != null) {
                    //检查扫描次数
                    if (scannerRef.get().scanCount < scannerRef.get().maxScanCount) {
                        // Runs only while the count is still below the maximum, which
                        // setMaxScanCount may have lowered since the message was posted.
                        scannerRef.get().startScan();
                    }
                }
            }
        }
    }
}
