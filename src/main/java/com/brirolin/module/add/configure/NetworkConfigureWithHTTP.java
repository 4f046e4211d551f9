/*
 * Delivers Wi-Fi credentials to a device over plain HTTP while the phone is on the device's access
 * point. sendWifiConfig does all its work on a TGThreadPool worker, so Callback methods are called
 * on that worker thread, not on the caller's. Every path through the task ends in a callback.
 */
package com.brirolin.module.add.configure;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.brirolin.base.toolkit.StringUtils;
import com.brirolin.base.toolkit.TGThreadPool;
import com.brirolin.module.add.wifi.DeviceWiFiConfiguration;
import com.brirolin.module.core.wifi.scan.WiFiScanManager;
import com.tg.appcommon.android.TGLog;
import com.tg.appcommon.android.TGWifiUtil;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class NetworkConfigureWithHTTP {

    private static final String LOG_TAG = "AddDeviceProtocolHttp";

    public interface Callback {
        void onSuccess(String receiveMsg);
        void onFailed(String error);
    }

    /**
     * Passes an empty preset token, so a new bind token is generated.
     */
    public static void sendWifiConfig(Context context,
                               String deviceWifiSsid,
                               String targetWifiSsid,
                               String targetWifiPwd,
                               String targetWifiUserId,
                               Callback callback) {
        sendWifiConfig(context, deviceWifiSsid, targetWifiSsid, targetWifiPwd, targetWifiUserId, "", callback);
    }

    public static void sendWifiConfig(Context context,
                               String deviceWifiSsid,
                               String targetWifiSsid,
                               String targetWifiPwd,
                               String targetWifiUserId,
                               String presetBindToken,
                               Callback callback) {

        TGThreadPool.execute(() -> {

            try {

                // The connection is checked on the worker, at send time. If the phone is not on
                // the device AP, the task reports an error without sending anything.
                boolean isDeviceApConnected = TGWifiUtil.isTargetWifiConnectedNow(deviceWifiSsid);
                TGLog.i(LOG_TAG, "[send] isDeviceApConnected : " + isDeviceApConnected);

                if (!isDeviceApConnected) {
                    TGLog.i(LOG_TAG, "[send] not connected to device ap : " + deviceWifiSsid);
                    callback.onFailed("not connected to device ap: " + deviceWifiSsid);
                    return;
                }

                //发送给Device的时候需要强制使用device的网络
                WiFiScanManager.scanner().setCameraUseWifiData(context);

                TGLog.i(LOG_TAG, "[send] already connected to device ap : " + deviceWifiSsid);

                //获取wifi热点传递的服务器地址gateway
                WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // The device address is taken as the DHCP server address of the current lease,
                // converted from the int form that WifiManager reports.
                String deviceIp = StringUtils.intToIp(wifiManager.getDhcpInfo().serverAddress);

                TGLog.i(LOG_TAG, "[send] device ip : " + deviceIp);

                // A non-empty preset token is used as given. Otherwise DeviceWiFiConfiguration
                // supplies a new one, and that token is also used to build the success message.
                String bindToken = TextUtils.isEmpty(presetBindToken) ? DeviceWiFiConfiguration.createBindToken() : presetBindToken;

                String postString;
                JSONObject paramsJSON = new JSONObject();
                // The body is a JSON object with ssid, key, userid and bind_token. The password
                // travels only in this body and is left out of the logs.
                paramsJSON.put("ssid", targetWifiSsid);
                paramsJSON.put("key", targetWifiPwd);
                paramsJSON.put("userid", String.valueOf(targetWifiUserId));
                paramsJSON.put("bind_token", bindToken);

                postString = paramsJSON.toJSONString();
                // 不打印Wi-Fi密码
                TGLog.i(LOG_TAG, "[send] params : ssid = " + targetWifiSsid + " , userid = " + targetWifiUserId);
                String urlPath = "http://" + deviceIp + ":20202/setwifi";
                TGLog.i(LOG_TAG, "[send] urlPath = " + urlPath);

                URL url = new URL(urlPath);
                HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
                // Five-second connect and read limits bound each attempt. A timeout lands in the
                // catch block and becomes onFailed.
                urlConn.setConnectTimeout(5 * 1000);
                urlConn.setReadTimeout(5 * 1000);


                // 设置是否向httpUrlConnection输出，设置是否从httpUrlConnection读入，此外发送post请求必须设置这两个
                urlConn.setDoOutput(true);
                urlConn.setDoInput(true);

                // 设定请求的方法为"POST"
                urlConn.setRequestMethod("POST");
                // 设置 请求头部信息
                urlConn.setRequestProperty("Content-Type", "application/json");


                DataOutputStream dos = new DataOutputStream(urlConn.getOutputStream());
                // getBytes encodes the body with the platform default charset.
                dos.write(postString.getBytes());
                dos.flush();
                dos.close();

                // Only the status code is read. The response body is never consumed.
                int responseCode = urlConn.getResponseCode();

                TGLog.i(LOG_TAG, "[send] responseCode = " + responseCode);

                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // On 200, the success message is built locally from the values that were sent
                    // and the token, not from the device's reply.
                    String receiveMsg = DeviceWiFiConfiguration.createWiFiConfig(targetWifiSsid, targetWifiPwd, targetWifiUserId, bindToken);
                    TGLog.i(LOG_TAG, "[send] callback success = " + receiveMsg);
                    callback.onSuccess(receiveMsg);
                } else {
                    TGLog.i(LOG_TAG, "[send] callback error = " + responseCode);
                    callback.onFailed("error = " + responseCode);
                }

            } catch (Throwable e) {
                // Any Throwable, including a timeout, a refused connection or a throw from
                // callback.onSuccess, is reported through onFailed with the exception message,
                // which may be null.
                TGLog.i(LOG_TAG, "[send] catch error = " + Log.getStackTraceString(e));
                callback.onFailed("error = " + e.getMessage());
            }

        });
    }

}
