/*
 * Stand-in for Umeng push (com.umeng.message), a push service that cannot be had here: the result
 * of registering the device.
 */
package com.umeng.message.api;

public interface UPushRegisterCallback {
    void onSuccess(String deviceToken);

    void onFailure(String code, String message);
}
