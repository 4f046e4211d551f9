/*
 * Builds the client lazily under the class lock, so concurrent first calls cannot make two. The
 * application current at that first call is the one kept.
 */
package com.inuker.bluetooth.library;

import com.brirolin.base.toolkit.GlobalApplicationContext;

/**
 * The app's one BluetoothClient, made on first use with the application context.
 */
public class ClientManager {

    private static BluetoothClient client;

    public static synchronized BluetoothClient getClient() {
        if (client == null) {
            client = new BluetoothClient(GlobalApplicationContext.application());
        }
        return client;
    }
}
