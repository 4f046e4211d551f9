/*
 * Sends home Wi-Fi credentials to a device while the phone is joined to the device's access point,
 * then moves the phone back to its normal network and reports the bind token. send checks the
 * current network and reads the AP's capabilities from the scan list, then resets its counters and
 * starts an HTTP sender and a P2P sender together. After a failure, each sender reschedules itself
 * five seconds later, as long as no bind token has arrived and destroy has not run. The first
 * success stores the token, cancels both retry queues and calls switchWifi, which destroys the
 * instance and reports success.
 */
package com.brirolin.module.add.configure;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.brirolin.module.core.wifi.scan.WiFiScanManager;
import com.brirolin.module.core.wifi.scan.WifiToolkit;
import com.tg.appcommon.android.TGLog;
import com.tg.appcommon.android.TGWifiUtil;

import java.util.List;

/**
 * 设备wifi入网
 * 
 */
@Deprecated
public class DeviceApNetworkConfigure {

    /** ap还未连接上 */
    public static final int ERROR_AP_NOT_CONNECTED = 1;
    /** Wi-Fi配置信息发送失败 */
    public static final int ERROR_WIFI_INFO_SEND_FAILED = 2;
    /** 切换到正常Wi-Fi失败 */
    public static final int ERROR_FAILED_TO_SWITCH_WIFI = 3;

    /** 用于日志打印 */
    private static final String LOG_TAG = "DeviceApNetworkConfigure";

    private static final int CHECK_INTERVAL_MS = 2000;
    private static final int MAX_P2P_RETRY = 10;
    /**
     * HTTP attempts are counted per failure: the first 30 failures each schedule a retry, and a
     * failure that arrives when httpTryCount is already 30 ends configuration with
     * ERROR_WIFI_INFO_SEND_FAILED.
     */
    private static final int MAX_HTTP_RETRY = 30;
    /**
     * Delay before either sender is tried again. With the HTTP sender's five-second connect and
     * read timeouts, one HTTP cycle can take about fifteen seconds.
     */
    private static final int RETRY_DELAY_MS = 5 * 1000;

    /**
     * Each sender has its own Handler so it can clear its pending retry without touching the
     * other's. All of them post to the main looper, so retries start on the main thread.
     */
    private final Handler p2pHandler = new Handler(Looper.getMainLooper());
    private final Handler httpHandler = new Handler(Looper.getMainLooper());
    private final Handler destroyHandler = new Handler(Looper.getMainLooper());

    private final Context context;
    private final int userId;
    private final String apSsid;
    private final String apPassword;
    private final String wifiSsid;
    private final String wifiPassword;
    private final Callback callback;

    /**
     * Set by destroy and cleared by send. shouldRetry and the HTTP callbacks check it so that late
     * results are dropped.
     */
    private boolean destroyed = false;

    private String deviceId;

    private int tryCount = 0;

    private int httpTryCount = 0;
    private int p2pTryCount = 0;

    /**
     * Null until a sender succeeds. Its presence is what stops both retry loops through
     * shouldRetry.
     */
    private String bindToken;

    private String deviceWifiCapabilities;

    private boolean wifiSecurity = false;

    /**
     * Token offered to both senders. When left empty, the HTTP sender generates its own.
     */
    private String presetBindToken = "";

    /**
     * Maps the device AP credentials to apSsid and apPassword, and the home network credentials to
     * wifiSsid and wifiPassword.
     */
    private DeviceApNetworkConfigure(Context context,
                                     int userId,
                                     String deviceWifiSsid,
                                     String deviceWifiPassword,
                                     String targetWifiSsid,
                                     String targetWifiPassword,
                                     Callback callback) {

        this.context = context;
        this.userId = userId;
        this.apSsid = deviceWifiSsid;
        this.apPassword = deviceWifiPassword;
        this.wifiSsid = targetWifiSsid;
        this.wifiPassword = targetWifiPassword;
        this.callback = callback;
    }

    private void sendByP2P() {

        TGLog.i(LOG_TAG, "[sendByP2P] start ...");

        // The preset token is pushed into the P2P singleton before every attempt, so each retry
        // carries the current value.
        NetworkConfigureWithP2P.getInstance().setBindToken(presetBindToken);

        NetworkConfigureWithP2P.configureWifi(userId,
                apSsid,
                apPassword,
                deviceWifiCapabilities,
                wifiSsid,
                wifiPassword,
                deviceId, new NetworkConfigureWithP2P.Callback() {
                    @Override
                    public void onFailed(int errorCode, String errorMsg) {

                        TGLog.i(LOG_TAG, "[sendByP2P][onFailed] errorCode = " + errorCode + " ， errorMsg = " + errorMsg);

                        // P2P retries have no count limit. They stop only when a bind token
                        // arrives or destroy is called.
                        if (shouldRetry()) {
                            // Clearing pending messages first keeps at most one P2P retry queued.
                            p2pHandler.removeCallbacksAndMessages(null);
                            p2pHandler.postDelayed(() -> sendByP2P(), RETRY_DELAY_MS);

                            TGLog.i(LOG_TAG, "[sendWifiInfoToDeviceWithP2P][onFailed] retry in 5s ...");
                        } else {
                            TGLog.i(LOG_TAG, "[sendWifiInfoToDeviceWithP2P][onFailed] should not retry.");
                        }
                    }

                    @Override
                    public void onSuccess(String receiveMsg) {
                        TGLog.i(LOG_TAG, "[sendByP2P][onSuccess] receiveMsg = " + receiveMsg);
                        handleSendResult(receiveMsg);
                    }
                }
        );
    }

    private void sendByHttp() {
        TGLog.i(LOG_TAG, "[sendByHttp] sendWifiByHttpTryCount = " + httpTryCount);
        NetworkConfigureWithHTTP.sendWifiConfig(context,
                this.apSsid,
                wifiSsid,
                wifiPassword,
                String.valueOf(userId),
                presetBindToken,
                new NetworkConfigureWithHTTP.Callback() {
                    @Override
                    public void onFailed(String errorMsg) {

                        TGLog.i(LOG_TAG, "[sendByHttp][onFailed] msg = " + errorMsg);

                        if (destroyed) {
                            TGLog.i(LOG_TAG, "[sendByHttp][onFailed] destroyed call, ignore");
                            return;
                        }

                        // The count check runs before shouldRetry. Reaching the limit therefore
                        // fails the whole configuration even while P2P is still trying, and
                        // destroy stops the P2P loop as well.
                        if (httpTryCount < MAX_HTTP_RETRY) {
                            httpTryCount++;
                            if (shouldRetry()) {
                                httpHandler.removeCallbacksAndMessages(null);

                                //发送给Device的时候需要强制使用device的网络
                                WiFiScanManager.scanner().setCameraUseWifiData(context);


                                httpHandler.postDelayed(() -> sendByHttp(), RETRY_DELAY_MS);
                                TGLog.i(LOG_TAG, "[sendByHttp][onFailed] retry in " + RETRY_DELAY_MS);
                            } else {
                                TGLog.i(LOG_TAG, "[sendByHttp][onFailed] should not retry.");
                            }
                        } else {
                            TGLog.i(LOG_TAG, "[sendByHttp][onFailed] reach max retry");
                            // destroy runs before the callback so no queued retry fires after the
                            // caller has been told about the failure.
                            destroy();
                            callback.onFailed(ERROR_WIFI_INFO_SEND_FAILED);
                        }
                    }

                    @Override
                    public void onSuccess(String receiveMsg) {

                        TGLog.i(LOG_TAG, "[sendByHttp][onSuccess] receiveMsg = " + receiveMsg);

                        if (destroyed) {
                            TGLog.i(LOG_TAG, "[sendByHttp][onSuccess] destroyed call, ignore");
                            return;
                        }

                        handleSendResult(receiveMsg);
                    }
                });
    }

    /**
     * Both senders converge here. Retries are cancelled before switchWifi so that neither sender
     * is rescheduled while the phone leaves the AP.
     */
    private void handleSendResult(String receiveMsg) {

        TGLog.i(LOG_TAG, "onSendWifiInfoSuccess: resultInfo = " + receiveMsg);

        //发送结果成功回调之后停止重试
        p2pHandler.removeCallbacksAndMessages(null);
        httpHandler.removeCallbacksAndMessages(null);

        this.bindToken = receiveMsg;

        // A message of exactly four newline-separated parts gives its first part as the token:
        // lines t, a, b and c give t. Any other shape, such as a single line, is kept whole. split
        // drops trailing empty parts, so a final newline still counts as four.
        String[] resultParts = receiveMsg.split("\n");

        if (resultParts.length == 4) {
            this.bindToken = resultParts[0];
        }


        TGLog.i(LOG_TAG, "onSendWifiInfoSuccess: final bindToken = " + bindToken);

        switchWifi();
    }

    /**
     * True only while no token has been received and the instance has not been destroyed.
     */
    private boolean shouldRetry() {
        return TextUtils.isEmpty(bindToken) && !destroyed;
    }


    /**
     * 切换到正常的wifi
     */
    private void switchWifi() {
        TGLog.i(LOG_TAG, "[switchWifi] ... ");

        String curWifi = WifiToolkit.getCurWifi();
        TGLog.i(LOG_TAG, "[switchWifi] current wifi = " + curWifi);

        TGLog.i(LOG_TAG, "[switchWifi] already reset to normal wifi");

        //重新设置为普通的网络
        WiFiScanManager.scanner().resetDeviceNetWork(context);
        // A fresh scan on the restored network is requested only when Wi-Fi is enabled.
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wm.isWifiEnabled()) {
            wm.startScan();
        }

        TGLog.i(LOG_TAG, "[switchWifi] wifi configure success !");
        // destroy runs before onSuccess, so a late HTTP result finds destroyed set and is ignored,
        // and the P2P state is already reset.
        destroy();
        callback.onSuccess(this.bindToken);
    }

    @Deprecated
    public interface Callback {

        void onSuccess(String bindToken);

        void onFailed(int errorCode);

    }

    @Deprecated
    public static DeviceApNetworkConfigure create(Context context,
                                                  int userId,
                                                  String deviceWifiSsid,
                                                  String deviceWifiPassword,
                                                  String targetWifiSsid,
                                                  String targetWifiPassword,
                                                  Callback callback) {

        return new DeviceApNetworkConfigure(context,
                userId,
                deviceWifiSsid,
                deviceWifiPassword,
                targetWifiSsid,
                targetWifiPassword,
                callback);
    }


    @Deprecated
    public void destroy() {
        destroyed = true;
        p2pHandler.removeCallbacksAndMessages(null);
        httpHandler.removeCallbacksAndMessages(null);
        destroyHandler.removeCallbacksAndMessages(null);

        //清除 P2P 配网的状态
        NetworkConfigureWithP2P.getInstance().reset();
    }


    @Deprecated
    public void send() {

        // 判断手机是否已连接到设备热点，未连接则回调 ERROR_AP_NOT_CONNECTED
        final String curAp = WifiToolkit.getCurWifi();
        // Fails at once with ERROR_AP_NOT_CONNECTED, without starting either sender, when the
        // current network is not the device AP.
        if (!apSsid.equals(curAp)) {
            TGLog.i(LOG_TAG, "[send] not connected to ap, current wifi = " + curAp);
            callback.onFailed(ERROR_AP_NOT_CONNECTED);
            return;
        }

        // Finds the AP among the deduplicated scan results and records its security flag and
        // capabilities string for P2P. If the AP is absent, deviceWifiCapabilities keeps its
        // previous value, which is null on first use.
        List<ScanResult> results = TGWifiUtil.noSameName(TGWifiUtil.getWifiScanResult(context));
        for (ScanResult result : results) {
            if (TextUtils.isEmpty(result.SSID)) continue;
            if (result.SSID.equals(apSsid)) {
                wifiSecurity = TGWifiUtil.isWiFiSecurity(result);
                deviceWifiCapabilities = result.capabilities;
                break;
            }
        }

        TGLog.i(LOG_TAG, "[send] isWifiSecurity = " + wifiSecurity);
        TGLog.i(LOG_TAG, "[send] deviceWifiCapabilities = " + deviceWifiCapabilities);

        // Clearing destroyed lets an instance be sent again after destroy.
        destroyed = false;

        httpTryCount = 0;
        p2pTryCount = 0;
        tryCount = 0;

        // Both senders start together and race. The HTTP work runs on a background pool, so the
        // P2P call follows immediately.
        sendByHttp();

        sendByP2P();

    }

    @Deprecated
    public void setIdForP2P(String id) {
        this.deviceId = id;
    }

    @Deprecated
    public void setPresetBindToken(String presetBindToken) {
        this.presetBindToken = presetBindToken;
    }

}
