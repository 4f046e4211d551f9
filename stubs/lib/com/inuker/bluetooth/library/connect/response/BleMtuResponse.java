/*
 * Stand-in for BluetoothKit (com.inuker.bluetooth.library), which no registry serves: result of a
 * requestMtu with the MTU in force (null if none was agreed).
 */
package com.inuker.bluetooth.library.connect.response;

public interface BleMtuResponse {
    void onResponse(int code, Integer mtu);
}
