/*
 * Stand-in for Umeng's vendor push channel of huawei (org.android.agoo.huawei), which cannot be had
 * here: there is no vendor channel on this host, so registering does nothing.
 */
package org.android.agoo.huawei;

import android.content.Context;

public class HuaWeiRegister {
    /**
     * The empty body registers nothing, while Umeng's channel registers the device with Huawei's
     * push service.
     */
    public static void register(Context context) {
    }
}
