/*
 * Reads the current SSID from WifiManager's connection info, reaching the application through
 * GlobalApplicationContext.
 */
package com.brirolin.module.core.wifi.scan;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.brirolin.base.toolkit.GlobalApplicationContext;

public class WifiToolkit {

    /**
     * The SSID of the Wi-Fi the phone is on, without quotes; "" when there is none.
     */
    public static String getCurWifi() {
        WifiManager wm = (WifiManager) GlobalApplicationContext.application().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm == null ? null : wm.getConnectionInfo();
        // UNKNOWN_SSID is the placeholder WifiManager reports when it cannot give the name.
        if (info == null || info.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(info.getSSID())) {
            return "";
        }
        // Every quote is removed, including one inside the name itself.
        return info.getSSID().replace("\"", "");
    }
}
