/*
 * Stand-in for Umeng's vendor push channel of xiaomi (org.android.agoo.xiaomi), which cannot be had
 * here: there is no vendor channel on this host, so registering does nothing.
 */
package org.android.agoo.xiaomi;

import android.content.Context;

public class MiPushRegistar {
    /**
     * The empty body ignores the id and key and registers nothing, while Umeng's channel registers
     * with Xiaomi's push service.
     */
    public static void register(Context context, String appId, String appKey) {
    }
}
