/*
 * Each of the three registered actions maps to one listener method. A network that is connecting,
 * or in any other in-between state, reports nothing. WifiBroadcastReceiverHelper owns one instance
 * and registers it for exactly these actions.
 */
package com.tg.appcommon.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

/**
 * Turns the system's Wi-Fi broadcasts into listener calls: new scan results, joined a network,
 * lost the network or Wi-Fi turned off.
 */
public class WifiBroadcastReceiver extends BroadcastReceiver {

    public interface WifiBroadcastReceiverListener {
        void onWifiListChanged();

        void onWifiConnected();

        void onUnavailable();
    }

    private WifiBroadcastReceiverListener listener;

    public void setListener(WifiBroadcastReceiverListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The listener is read once, so every call within one broadcast goes to the same listener.
        WifiBroadcastReceiverListener current = listener;
        if (current == null || intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            case WifiManager.SCAN_RESULTS_AVAILABLE_ACTION:
                current.onWifiListChanged();
                break;
            case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Only a fully connected network or a fully disconnected one is reported. A
                // missing NetworkInfo reports nothing.
                if (info != null && info.isConnected()) {
                    current.onWifiConnected();
                } else if (info != null && info.getState() == NetworkInfo.State.DISCONNECTED) {
                    current.onUnavailable();
                }
                break;
            case WifiManager.WIFI_STATE_CHANGED_ACTION:
                // A missing extra falls back to 0, which is not WIFI_STATE_DISABLED, so nothing is
                // reported.
                if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0) == WifiManager.WIFI_STATE_DISABLED) {
                    current.onUnavailable();
                }
                break;
            default:
                break;
        }
    }
}
