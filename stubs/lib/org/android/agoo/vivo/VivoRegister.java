/*
 * Stand-in for Umeng's vendor push channel of vivo (org.android.agoo.vivo), which cannot be had
 * here: there is no vendor channel on this host, so registering does nothing.
 */
package org.android.agoo.vivo;

import android.content.Context;

public class VivoRegister {
    /**
     * The empty body registers nothing, while Umeng's channel registers the device with vivo's
     * push service.
     */
    public static void register(Context context) {
    }
}
