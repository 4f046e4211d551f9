/*
 * Test helper that fakes the phone's Wi-Fi state through Robolectric shadows of the application's
 * WifiManager and reads back which network the app asked ConnectivityManager to join. inRange
 * fills the scan results, join installs a completed connection plus DHCP data, and requested
 * inspects the network callbacks the shadow has recorded. The class only has static methods and
 * keeps no state of its own.
 */
package com.brirolin.module.add;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;

import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The phone's Wi-Fi under Robolectric: the networks in range, and the phone joining a network, whose
 * DHCP server (the device's access point) is at a loopback address.
 */
public final class PhoneWifi {

    private PhoneWifi() {
    }

    /**
     * Every helper goes through the application context, so all of them change the same shadowed
     * WifiManager.
     */
    private static WifiManager wifi(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * SSID and capabilities pairs, e.g. "HomeNet", "[WPA2-PSK-CCMP][ESS]".
     */
    public static void inRange(Context context, String... ssidsAndCapabilities) {
        List<ScanResult> results = new ArrayList<>();
        // Arguments are read in pairs, and a trailing SSID without capabilities is ignored; the
        // first pair gets level -40 and the second -42, so earlier networks look stronger.
        for (int i = 0; i + 1 < ssidsAndCapabilities.length; i += 2) {
            results.add(ShadowScanResult.newInstance(ssidsAndCapabilities[i], "02:00:00:00:00:0" + i,
                    ssidsAndCapabilities[i + 1], -40 - i, 2437));
        }
        // Replaces any earlier scan list instead of adding to it.
        shadowOf(wifi(context)).setScanResults(results);
    }

    /**
     * The phone is on the Wi-Fi, with the address 127.0.0.1/32 and its DHCP server at serverAddress.
     */
    public static void join(Context context, String ssid, byte[] serverAddress) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // COMPLETED makes the connection look fully associated, not merely in progress.
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi(context)).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo keeps the first octet in the low byte, so 0x0100007F reads as 127.0.0.1.
        dhcp.ipAddress = 0x0100007F;
        dhcp.netmask = 0xFFFFFFFF; // so the LAN search's broadcast address is 127.0.0.1 itself
        // Packs the first four bytes in the same low-byte-first order, masking each with 0xFF so
        // bytes above 127 don't sign-extend; for example {10, 0, 0, 1} gives 0x0100000A.
        dhcp.serverAddress = (serverAddress[0] & 0xFF) | (serverAddress[1] & 0xFF) << 8
                | (serverAddress[2] & 0xFF) << 16 | (serverAddress[3] & 0xFF) << 24;
        shadowOf(wifi(context)).setDhcpInfo(dhcp);
    }

    /**
     * The SSID of the access point the app asked the system to join, null if none.
     */
    public static String requested() {
        // Reflects into the shadow's static callback map, whose values each hold the
        // NetworkRequest in a field named request.
        Map<?, ?> registrations = ReflectionHelpers.getStaticField(ShadowConnectivityManager.class, "networkCallbacks");
        String ssid = null;
        for (Object registration : registrations.values()) {
            NetworkRequest request = ReflectionHelpers.getField(registration, "request");
            // Only Wi-Fi specifier requests count; if several exist, the one met last in the map's
            // iteration wins.
            if (request.getNetworkSpecifier() instanceof WifiNetworkSpecifier) {
                ssid = ((WifiNetworkSpecifier) request.getNetworkSpecifier()).ssidPatternMatcher.getPath();
            }
        }
        return ssid;
    }
}
