/*
 * Stand-in for BluetoothKit (com.inuker.bluetooth.library), which no registry serves: result of a
 * connect with its discovered services (null unless code is REQUEST_SUCCESS).
 */
package com.inuker.bluetooth.library.connect.response;

import com.inuker.bluetooth.library.model.BleGattProfile;

public interface BleConnectResponse {
    void onResponse(int code, BleGattProfile profile);
}
