/*
 * Holds a single receiver for the helper's whole life. The listener can be set at any time and
 * stays across register and unregister. registeredContext serves as the registered flag, and the
 * synchronized methods keep the flag consistent.
 */
package com.tg.appcommon.android;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

/**
 * Registers one WifiBroadcastReceiver at a time; registering twice or unregistering when nothing is
 * registered (any more) does nothing.
 */
public class WifiBroadcastReceiverHelper {

    private final WifiBroadcastReceiver receiver = new WifiBroadcastReceiver();
    private Context registeredContext;

    public synchronized void registerReceiver(Context context) {
        if (registeredContext != null) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        // The application context is kept, so unregistering works whatever context is passed
        // later. The context argument of unregisterReceiver is never used.
        registeredContext = context.getApplicationContext();
        registeredContext.registerReceiver(receiver, filter);
    }

    public synchronized void unregisterReceiver(Context context) {
        if (registeredContext == null) {
            return;
        }
        try {
            registeredContext.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            TGLog.i("WifiBroadcastReceiverHelper", "unregisterReceiver: " + e);
        }
        registeredContext = null;
    }

    public void setReceiverListener(WifiBroadcastReceiver.WifiBroadcastReceiverListener listener) {
        receiver.setListener(listener);
    }
}
