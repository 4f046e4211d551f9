/*
 * Stand-in for Umeng push (com.umeng.message), a push service that cannot be had here: the answer
 * to an alias call.
 */
package com.umeng.message.api;

public interface UPushAliasCallback {
    void onMessage(boolean isSuccess, String message);
}
