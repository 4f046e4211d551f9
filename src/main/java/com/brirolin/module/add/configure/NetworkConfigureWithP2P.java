/*
 * Runs one device network-setup pass on a shared instance that is created on the first getInstance
 * call. connectWifi stores the target SSID and credentials. If the phone is already on that SSID
 * it starts a UDP search at once; otherwise it asks the scanner to join the network and arms a 40
 * s failure check. Once the phone is on the target network, initSearch and startSearch wait up to
 * 3 s for a device reply with a p2p id, and then connectCamera opens a Cs2Camera session. The
 * internal listener sends the bind content when the session connects, walks a retry ladder when it
 * fails, and reports through Callback. Every delayed task checks the shared state field before
 * acting, so a task from an earlier phase does nothing. setDeviceInfo must run before connectWifi,
 * because it installs the listener that connectCamera registers.
 */
package com.brirolin.module.add.configure;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.brirolin.base.toolkit.GlobalApplicationContext;
import com.brirolin.base.toolkit.TGThreadPool;
import com.brirolin.module.add.wifi.DeviceWiFiConfiguration;
import com.brirolin.module.core.wifi.scan.WiFiScanManager;
import com.tg.app.camera.AVIOCTRLDEFs;
import com.tg.app.camera.Camera;
import com.tg.app.camera.Cs2Camera;
import com.tg.appcommon.android.TGLog;
import com.tg.appcommon.android.TGWifiUtil;
import com.tg.appcommon.android.WifiBroadcastReceiver;
import com.tg.appcommon.android.WifiBroadcastReceiverHelper;
import com.tg.data.media.OnICameraListener;
import com.tg.network.socket.TGUDPSocket;
import com.tg.network.socket.UDPWifiSocket;

class NetworkConfigureWithP2P {
    /**
     * 连接设备 WiFi 超时 ms
     */
    private static final long CONNECT_WIFI_TIMEOUT_MS = 40000;

    /**
     * Codes passed to Callback.onFailed: 4 when the Wi-Fi join check finds no progress after 40 s,
     * 5 when every reconnect path has failed, and 6 when the bind reply misses its 3 s window.
     */
    public static final int ERROR_CONNECT_WIFI = 4;
    public static final int ERROR_CONNECT_P2P = 5;
    public static final int ERROR_CONFIG_DEVICE = 6;

    private static final String TAG = "AddWifiDeviceHelper";

    private static final long DEFAULT_TIMEOUT_MS = 200000;

    /**
     * The phase of the current run; each delayed task compares against it, so a task posted in one
     * phase is ignored once the run has moved on.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_SEARCHING = 1;
    private static final int STATE_CONNECTING_CAMERA = 2;
    private static final int STATE_WAITING_BIND = 3;
    private static final int STATE_SUCCESS = 4;
    private static final int STATE_FAILED = -1;
    private int state = STATE_IDLE;
    /**
     * 连接设备的p2pid
     */
    private String p2pId = "BRIROLIN-000500-CYEEJ";

    private Camera camera;
    /**
     * Registered on each new camera by connectCamera; it is null after reset until setDeviceInfo
     * installs internalCameraListener again.
     */
    private OnICameraListener cameraListener;

    /**
     * The SSID and credentials are kept so that the failure path can call connectWifi again with
     * the same values; the SSID is also passed to Cs2Camera.
     */
    private String targetWifiSsid;
    private String wifiPassword;
    private String wifiCapabilities;
    private String deviceName;
    private String devicePassword;
    private String bindToken;
    private int userId;
    private Callback callback;
    /**
     * These two flags hold the retry ladder that receiveUpdateConnectStates walks; reset clears
     * both.
     */
    private boolean reConnect = false;
    private boolean p2pConnectFailed = false;
    private TGUDPSocket udpSocket;
    /**
     * 连接设备开始的时间
     */
    private long connectStartTime = 0;

    private final WifiBroadcastReceiverHelper wifiReceiverHelper = new WifiBroadcastReceiverHelper();
    /**
     * Runs the Wi-Fi and bind timeouts of a run, which reset() cancels.
     */
    private final Handler timeoutHandler = new Handler(Looper.getMainLooper());

    /**
     * The receiver is registered once when the singleton is created, and connectWifi registers it
     * again on each run, because the success and failure paths unregister it.
     */
    private NetworkConfigureWithP2P() {
        registerWifiReceiver();
    }


    private final OnICameraListener internalCameraListener = new OnICameraListener() {

        @Override
        public void receiveIOCtrlData(int sessionChannel, byte[] data) {
            TGLog.i(TAG, "receiveIOCtrlData: type = " + sessionChannel);
            switch (sessionChannel) {
                case 32775:
                    TGLog.i(TAG, "receiveIOCtrlData: IOTYPE_USEREX_IPCAM_APLINK_SETWIFI_RESP");

                    // The result is handled on the UI thread; any other type in this switch is
                    // ignored.
                    TGThreadPool.executeOnUiThread(() -> {

                        if (camera instanceof Cs2Camera) {
                            ((Cs2Camera) camera).disableLanSearch("123456");
                        }

                        // 绑定token上传成功
                        if (callback != null) {
                            TGLog.i(TAG, "receiveIOCtrlData: IOTYPE_USEREX_IPCAM_APLINK_SETWIFI_RESP notify success");
                            // SUCCESS is set only when a callback exists, so the 3 s bind check
                            // sees SUCCESS and stays silent.
                            state = STATE_SUCCESS;
                            wifiReceiverHelper.unregisterReceiver(GlobalApplicationContext.application());
                            // The success payload is built from the same token that was sent to
                            // the camera, with userId passed as text.
                            String wifiConfig = DeviceWiFiConfiguration.createWiFiConfig(deviceName, devicePassword, String.valueOf(userId), bindToken);
                            callback.onSuccess(wifiConfig);

                        }
                    });
                    break;
                default:
                    break;
            }
        }

        @Override
        public void receiveUpdateConnectStates(int state) {
            TGLog.i(TAG, "receiveUpdateConnectStates state = " + state);
            if (state == Camera.CONNECTION_STATE_CONNECTED) {

                // CONNECTED moves to WAITING_BIND and sends the bind content. If
                // receiveIOCtrlData has not set SUCCESS within 3 s, ERROR_CONFIG_DEVICE is
                // reported.
                NetworkConfigureWithP2P.this.state = STATE_WAITING_BIND;
                // 发送token到摄像头
                if (TextUtils.isEmpty(bindToken)) {
                    // A token is made only when none was given through setBindToken, and it is
                    // kept in the field so the success payload reuses it.
                    bindToken = DeviceWiFiConfiguration.createBindToken();
                }
                TGLog.i(TAG, "bindToken ready, userid = " + userId);
                if (camera != null) {
                    // With no camera nothing is sent, and the 3 s check then reports
                    // ERROR_CONFIG_DEVICE.
                    camera.sendIOCtrl(32774, AVIOCTRLDEFs.EcpQrcodeContent.parseContent(deviceName, devicePassword, userId, bindToken));
                }

                // 超时 3s
                timeoutHandler.postDelayed(() -> {
                    if (STATE_WAITING_BIND == NetworkConfigureWithP2P.this.state) {
                        if (callback != null) {
                            wifiReceiverHelper.unregisterReceiver(GlobalApplicationContext.application());
                            callback.onFailed(ERROR_CONFIG_DEVICE, "config device network fail");
                        }
                    }
                }, 3_000);

            } else if (state == Camera.CONNECTION_STATE_CONNECT_FAILED || state == Camera.CONNECTION_STATE_DISCONNECTED) {
                TGLog.i(TAG, "receiveUpdateConnectStates   === " + state + ", isReConnect = " + reConnect);
                // Retry ladder. The 1st failure reconnects and sets reConnect. The 2nd rejoins
                // Wi-Fi, sets p2pConnectFailed and clears reConnect. The 3rd reconnects again. The
                // 4th reports ERROR_CONNECT_P2P.
                if (!reConnect) {
                    if (camera != null) {
                        camera.connect();
                        reConnect = true;
                    }
                } else {
                    if (p2pConnectFailed) {
                        if (callback != null) {
                            wifiReceiverHelper.unregisterReceiver(GlobalApplicationContext.application());
                            callback.onFailed(ERROR_CONNECT_P2P, "connect p2p fail");
                        }
                    } else {
                        // connectWifi either searches at once when the phone is still on the SSID,
                        // or rejoins the network under a new 40 s check.
                        connectWifi(targetWifiSsid, wifiPassword, wifiCapabilities);
                        p2pConnectFailed = true;
                        reConnect = false;
                    }
                }
            }
        }
    };



    private void connectCamera() {
        // 连接摄像头
        state = STATE_CONNECTING_CAMERA;
        // The old session's listener is removed before it disconnects, so its late state events
        // cannot walk the retry ladder of the new session.
        if (camera != null) {
            camera.unregisterICameraListener(cameraListener);
            camera.disconnect();
        }
        // Each connect makes a new session with the target SSID, the current p2pId and fixed
        // credential strings.
        camera = new Cs2Camera(
                targetWifiSsid, p2pId, "icam365", "12345");
        TGLog.i(TAG, "Cs2Camera getWifiListFormCS2 " + targetWifiSsid + "  ->>> :" + p2pId);

        camera.registerICameraListener(cameraListener);
        camera.enableLanSearch();
        camera.connect();
    }

    private void initSearch() {
        TGLog.i(TAG, "initSearch udpSocket = " + udpSocket);
        // The socket and its listener are made once and then reused by later runs; only
        // startSearch runs on every call.
        if (udpSocket == null) {
            udpSocket = new UDPWifiSocket(GlobalApplicationContext.application());
            udpSocket.setClientPort(7997);
            udpSocket.setOnReceiveUDPSocketLister(device -> {

                // 连接摄像头
                p2pId = device.p2pid;

                TGLog.i(TAG, "OnReceiveUDPSocketLister p2pid = " + p2pId);

                TGLog.i(TAG, "OnReceiveUDPSocketLister device = " + JSON.toJSONString(device));
                TGLog.i(TAG, "OnReceiveUDPSocketLister mState = " + state);

                // The socket stops after the first reply, so later replies cannot change p2pId.
                stopUdpSocket();

                if (camera != null) {
                    camera.p2pid = device.p2pid;
                }

                TGThreadPool.executeOnUiThread(() -> {
                    // The 3 s fallback in startSearch may already have set CONNECTING_CAMERA; this
                    // check stops a second session from being opened.
                    if (state == STATE_SEARCHING) {
                        connectCamera();
                    }
                });
            });
        }

        startSearch();
    }


    private void registerWifiReceiver() {
        wifiReceiverHelper.registerReceiver(GlobalApplicationContext.application());
        wifiReceiverHelper.setReceiverListener(new WifiBroadcastReceiver.WifiBroadcastReceiverListener() {
            @Override
            public void onUnavailable() {
                TGLog.i(TAG, "onUnavailable");
            }

            @Override
            public void onWifiConnected() {
                TGLog.i(TAG, "onWifiConnected");
                // 手机连接上wifi,去搜索连接摄像头
                checkWifiAndInitSearch();
            }

            @Override
            public void onWifiListChanged() {
                TGLog.i(TAG, "onWifiListChanged");
            }
        });
    }

    private void startSearch() {
        TGLog.i(TAG, "search: " + state);
        // Repeated Wi-Fi connected broadcasts during a search do not restart the socket or post
        // another fallback.
        if (state == STATE_SEARCHING) {
            return;
        }

        state = STATE_SEARCHING;
        udpSocket.startUDPSocket();
        udpSocket.startSearchDevice();
        // If no reply arrives within 3 s, the camera is connected with whatever p2pId holds: the
        // value from setDeviceInfo or the default.
        TGThreadPool.executeOnUiThreadDelayed(() -> {
            if (state == STATE_SEARCHING) {
                TGLog.i(TAG, "search getWifiListFormCS2 mState = " + state);

                connectCamera();
            }
        }, 3000);
    }

    private void stopUdpSocket() {
        if (udpSocket != null) {
            udpSocket.stopUDPSocket();
        }
    }

    /**
     * This runs on each Wi-Fi connected broadcast. Android reports the SSID in quotes, so
     * "\"Cam\"" becomes Cam before it is compared with the target.
     */
    private void checkWifiAndInitSearch() {
        @SuppressLint("WifiManagerLeak") final WifiManager wifiMgr = (WifiManager) GlobalApplicationContext.application().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        String wifi = wifiInfo.getSSID();
        wifi = wifi.replace("\"", "");
        TGLog.i(TAG, "wifiConnected wifi = " + wifi);
        if (!TextUtils.isEmpty(wifi)) {
            if (wifi.equals(targetWifiSsid)) {
                initSearch();
            }
        }
    }

    /**
     * The holder class is loaded on the first getInstance call, so the constructor and its
     * receiver registration run then.
     */
    private static class SingletonHolder {
        private static final NetworkConfigureWithP2P instance = new NetworkConfigureWithP2P();
    }


    public static NetworkConfigureWithP2P getInstance() {
        return SingletonHolder.instance;
    }

    public void setBindToken(String bindToken) {
        this.bindToken = bindToken;
    }

    @Deprecated
    public static void configureWifi(int userId, String ssid, String wifiPassword, String capabilities, String deviceName, String devicePassword, String p2pId, Callback callback) {
        getInstance().setDeviceInfo(deviceName, devicePassword, p2pId, userId);
        getInstance().setCallback(callback);
        getInstance().connectWifi(ssid, wifiPassword, capabilities);
    }

    public interface Callback {

        /**
         * 配网成功
         */
        void onSuccess(String qrCode);

        /**
         * 配网失败
         */
        void onFailed(int code, String errorMsg);

    }

    public void setCameraListener(OnICameraListener listener) {
        cameraListener = listener;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * This clears the run data and cancels the handler timeouts. It does not touch state, the
     * SSID, the Wi-Fi password, userId or the receiver registration, and it keeps the socket
     * object after stopping it.
     */
    public void reset() {
        if (cameraListener != null && camera != null) {
            camera.unregisterICameraListener(cameraListener);
        }
        reConnect = false;
        p2pConnectFailed = false;
        devicePassword = null;
        deviceName = null;
        camera = null;
        bindToken = null;
        connectStartTime = 0;
        p2pId = "BRIROLIN-000500-CYEEJ";
        cameraListener = null;
        callback = null;
        // This covers the 40 s join check and the 3 s bind check; the 3 s search fallback is
        // posted through TGThreadPool, so it is not removed here.
        timeoutHandler.removeCallbacksAndMessages(null);

        try {
            stopUdpSocket();
        } catch (Throwable t) {
        }
    }

    public void setDeviceInfo(String deviceName, String devicePassword, String p2pId, int userId) {
        this.deviceName = deviceName;
        this.devicePassword = devicePassword;
        this.userId = userId;
        // An empty or null id falls back to the default, so a value left by an earlier run is not
        // kept.
        if (!TextUtils.isEmpty(p2pId)) {
            this.p2pId = p2pId;
        } else {
            this.p2pId = "BRIROLIN-000500-CYEEJ";
        }
        setCameraListener(internalCameraListener);
    }


    public void connectWifi(String ssid, String password, String capabilities) {

        /**
         * 设备网络需要的数据
         */
        wifiCapabilities = capabilities;
        wifiPassword = password;

        // The receiver is registered again because the success or failure of an earlier run
        // unregistered it.
        registerWifiReceiver();
        @SuppressLint("WifiManagerLeak") final WifiManager wifiMgr = (WifiManager) GlobalApplicationContext.application().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        // The quotes Android puts around the SSID are removed so it can be compared with the plain
        // ssid argument.
        String curWifi = wifiInfo.getSSID().replace("\"", "");
        TGLog.i(TAG, "connectWifi: curWifi = " + curWifi + ", wifi = " + ssid);
        targetWifiSsid = ssid;

        // When the phone is already on the target, search starts at once and no 40 s check is
        // posted; below API 21 this branch returns without searching.
        if (!TextUtils.isEmpty(curWifi) && TextUtils.equals(curWifi, ssid)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // 已经连接上wifi，开始搜索
                TGLog.i(TAG, "initSearch");
                initSearch();
            }
            return;
        }

        TGLog.i(TAG, "connectWifi: should add wifi");
        // IDLE marks a pending join; startSearch moves the state to SEARCHING, which disarms the
        // 40 s check.
        state = STATE_IDLE;

        // Without a password or capabilities, the plain addCameraWifi call is used; otherwise the
        // password and a cipher derived from capabilities are passed.
        if (TextUtils.isEmpty(password) || TextUtils.isEmpty(capabilities)) {
            WiFiScanManager.scanner().addCameraWifi(targetWifiSsid, GlobalApplicationContext.application());
        } else {
            WiFiScanManager.scanner().addCameraWifiImpl(targetWifiSsid, password, GlobalApplicationContext.application(), true, TGWifiUtil.getWifiCipher(capabilities));
        }

        // 超时后检查连接结果
        timeoutHandler.postDelayed(() -> {
            // For example, if a matching onWifiConnected arrives at 10 s, the state is SEARCHING
            // by 40 s and nothing is reported.
            if (state == STATE_IDLE) {
                state = STATE_FAILED;
                if (callback != null) {
                    wifiReceiverHelper.unregisterReceiver(GlobalApplicationContext.application());
                    callback.onFailed(ERROR_CONNECT_WIFI, "connect wifi fail");
                }
            }
        }, CONNECT_WIFI_TIMEOUT_MS);

    }

}
