/*
 * Wraps WifiManager calls so that a SecurityException or a null list becomes an empty result or no
 * action. Networks are classified by substrings of the scan capabilities text. isWiFiSecurity
 * treats anything that is not open as secured. Scan results are typically taken from
 * getWifiScanResult, then reduced with noSameName.
 */
package com.tg.appcommon.android;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.brirolin.module.core.wifi.scan.WifiToolkit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Wi-Fi helpers over WifiManager: scan results, security, the network the phone is on.
 */
@SuppressWarnings("MissingPermission")
public class TGWifiUtil {

    /**
     * Security of a network, as read from a scan result's capabilities.
     */
    public enum WifiCipherType {
        WIFICIPHER_NOPASS, WIFICIPHER_WEP, WIFICIPHER_WPA
    }

    private static WifiManager wifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * The latest scan results; empty, never null, when there are none or they may not be read.
     */
    public static List<ScanResult> getWifiScanResult(Context context) {
        List<ScanResult> results = null;
        try {
            results = wifiManager(context).getScanResults();
        } catch (SecurityException e) {
            TGLog.i("TGWifiUtil", "getWifiScanResult: " + e);
        }
        return results == null ? new ArrayList<>() : results;
    }

    /**
     * One result per SSID, the strongest, in the order the SSIDs first appear.
     */
    public static List<ScanResult> noSameName(List<ScanResult> results) {
        Map<String, ScanResult> bySsid = new LinkedHashMap<>();
        if (results != null) {
            for (ScanResult result : results) {
                // For example, two "Home" entries at -70 and -50 keep the -50 one, at the first
                // entry's position. With equal levels, the earlier one stays.
                ScanResult kept = bySsid.get(result.SSID);
                if (kept == null || result.level > kept.level) {
                    bySsid.put(result.SSID, result);
                }
            }
        }
        return new ArrayList<>(bySsid.values());
    }

    public static boolean isWiFiSecurity(ScanResult result) {
        return getWifiCipher(result.capabilities) != WifiCipherType.WIFICIPHER_NOPASS;
    }

    public static WifiCipherType getWifiCipher(String capabilities) {
        if (TextUtils.isEmpty(capabilities)) {
            return WifiCipherType.WIFICIPHER_NOPASS;
        }
        // WEP is tested first. "[WPA2-PSK-CCMP][ESS]" gives WPA, while "[ESS]" alone gives NOPASS.
        if (capabilities.contains("WEP")) {
            return WifiCipherType.WIFICIPHER_WEP;
        }
        // SAE and EAP networks are grouped under WPA, alongside PSK.
        if (capabilities.contains("PSK") || capabilities.contains("SAE") || capabilities.contains("EAP")) {
            return WifiCipherType.WIFICIPHER_WPA;
        }
        return WifiCipherType.WIFICIPHER_NOPASS;
    }

    public static boolean isTargetWifiConnectedNow(String ssid) {
        // A null or empty ssid gives false. Otherwise the text must equal the current network
        // exactly.
        return !TextUtils.isEmpty(ssid) && ssid.equals(WifiToolkit.getCurWifi());
    }

    /**
     * Forgets every saved network of that name that this app may remove.
     */
    public static void removeWifi(String ssid, Context context) {
        WifiManager wm = wifiManager(context);
        List<WifiConfiguration> configurations = null;
        try {
            configurations = wm.getConfiguredNetworks();
        } catch (SecurityException e) {
            TGLog.i("TGWifiUtil", "removeWifi: " + e);
        }
        if (configurations == null) {
            return;
        }
        for (WifiConfiguration configuration : configurations) {
            // Saved configurations keep the SSID in quotes, so Home matches "Home" with its
            // quotes. The result of removeNetwork is ignored.
            if (("\"" + ssid + "\"").equals(configuration.SSID)) {
                wm.removeNetwork(configuration.networkId);
            }
        }
    }
}
