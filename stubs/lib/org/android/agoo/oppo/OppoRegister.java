/*
 * Stand-in for Umeng's vendor push channel of oppo (org.android.agoo.oppo), which cannot be had
 * here: there is no vendor channel on this host, so registering does nothing.
 */
package org.android.agoo.oppo;

import android.content.Context;

public class OppoRegister {
    /**
     * The empty body ignores the key and secret and registers nothing, while Umeng's channel
     * registers with OPPO's push service.
     */
    public static void register(Context context, String appKey, String appSecret) {
    }
}
