/*
 * Binds this process to a Wi-Fi network so the app can reach a device's access point that has no
 * internet, and undoes that binding. addCameraWifiImpl joins the access point. On Android 10 and
 * later it uses a network request with a callback; before that it adds a saved configuration.
 * setCameraUseWifiData binds to a Wi-Fi network that is already connected. resetDeviceNetWork
 * unbinds and releases the request, with deviceNetworkCallback as the state these paths share.
 */
package com.brirolin.module.core.wifi.scan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;

import com.tg.appcommon.android.TGLog;
import com.tg.appcommon.android.TGWifiUtil;

/**
 * WiFiScan over WifiManager and ConnectivityManager: from Android 10 a network request for the
 * access point, before it a saved network configuration.
 */
@SuppressWarnings({"MissingPermission", "deprecation"})
public class DefaultWiFiScan implements WiFiScan {

    private static final String TAG = "DefaultWiFiScan";

    // At most one callback is held. resetDeviceNetWork unregisters it, which also releases the
    // network it requested.
    private ConnectivityManager.NetworkCallback deviceNetworkCallback;

    private static ConnectivityManager connectivity(Context context) {
        return (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    public void setCameraUseWifiData(Context context) {
        ConnectivityManager cm = connectivity(context);
        // The first network with Wi-Fi transport, in getAllNetworks order, wins. With none, the
        // binding is left as it was.
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                TGLog.i(TAG, "[setCameraUseWifiData] bind to " + network);
                cm.bindProcessToNetwork(network);
                return;
            }
        }
    }

    @Override
    public void resetDeviceNetWork(Context context) {
        ConnectivityManager cm = connectivity(context);
        // Unbinding with null returns the process to the default network. The field is cleared so
        // that a second call does not unregister the same callback again, which
        // ConnectivityManager rejects with IllegalArgumentException.
        cm.bindProcessToNetwork(null);
        if (deviceNetworkCallback != null) {
            cm.unregisterNetworkCallback(deviceNetworkCallback);
            deviceNetworkCallback = null;
        }
    }

    @Override
    public void addCameraWifi(String ssid, Context context) {
        addCameraWifiImpl(ssid, null, context, true, TGWifiUtil.WifiCipherType.WIFICIPHER_NOPASS);
    }

    @Override
    public void addCameraWifiImpl(String ssid, String password, Context context, boolean connectNow,
                                  TGWifiUtil.WifiCipherType cipherType) {
        TGLog.i(TAG, "[addCameraWifi] ssid = " + ssid + ", cipher = " + cipherType);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            WifiNetworkSpecifier.Builder specifier = new WifiNetworkSpecifier.Builder().setSsid(ssid);
            // Only WPA gets a passphrase here; WEP and any other type leave the specifier open.
            if (cipherType == TGWifiUtil.WifiCipherType.WIFICIPHER_WPA) {
                specifier.setWpa2Passphrase(password);
            }
            // Requests include the internet capability by default. Removing it lets an access
            // point without internet satisfy the request.
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(specifier.build())
                    .build();
            ConnectivityManager cm = connectivity(context);
            // Drops any earlier request and binding before making the new request, so only one
            // callback is registered.
            resetDeviceNetWork(context);
            deviceNetworkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    TGLog.i(TAG, "[addCameraWifi] joined " + ssid);
                    // The process is bound only when the network comes up, and connectNow has no
                    // effect on this path.
                    cm.bindProcessToNetwork(network);
                }
            };
            cm.requestNetwork(request, deviceNetworkCallback);
            return;
        }
        WifiConfiguration configuration = new WifiConfiguration();
        // WifiConfiguration wants text values in double quotes, so SSID AP-1 is stored as
        // "\"AP-1\"". The same holds for the keys below.
        configuration.SSID = "\"" + ssid + "\"";
        if (cipherType == TGWifiUtil.WifiCipherType.WIFICIPHER_WPA) {
            configuration.preSharedKey = "\"" + password + "\"";
        } else {
            configuration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            if (cipherType == TGWifiUtil.WifiCipherType.WIFICIPHER_WEP) {
                configuration.wepKeys[0] = "\"" + password + "\"";
                configuration.wepTxKeyIndex = 0;
            }
        }
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int networkId = wm.addNetwork(configuration);
        // addNetwork gives -1 on failure. In that case nothing is enabled and no error reaches the
        // caller.
        if (networkId != -1) {
            wm.enableNetwork(networkId, connectNow);
        }
    }
}
