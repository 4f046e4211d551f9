package com.brirolin.module.core.wifi.scan;

import android.content.Context;

import com.tg.appcommon.android.TGWifiUtil;

/**
 * Joins the phone to a device's access point and routes the app's traffic through it.
 */
public interface WiFiScan {

    /**
     * Sends this process's traffic over the Wi-Fi network, even though it has no internet.
     */
    void setCameraUseWifiData(Context context);

    /**
     * Gives the process its default network back and releases the device's network.
     */
    void resetDeviceNetWork(Context context);

    /**
     * Joins an open network.
     */
    void addCameraWifi(String ssid, Context context);

    /**
     * Joins a network with its password and security; connectNow switches to it at once.
     */
    void addCameraWifiImpl(String ssid, String password, Context context, boolean connectNow,
                           TGWifiUtil.WifiCipherType cipherType);
}
