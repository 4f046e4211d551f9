/*
 * Persists the chosen backend environment in preferences and reads it back. Unknown or empty
 * stored values fall back to PRODUCT. Changing it resets the proxy and the backend service, so
 * they pick up the new value.
 */
package com.brirolin.core.backend.service.ep

import android.app.Application
import android.text.TextUtils
import com.brirolin.base.toolkit.GlobalApplicationContext
import com.brirolin.base.toolkit.PreferenceUtil
import com.brirolin.core.backend.service.api.CoreBackendService
import com.brirolin.core.backend.service.interceptor.HttpLoggingInterceptor
import com.tg.appcommon.android.TGLog

object Environment {

    const val TAG = "_Environment_"

    fun current(): Env {
        val application: Application = GlobalApplicationContext.application()
        // load
        val defaultValue = Env.PRODUCT.name
        val value = PreferenceUtil.getString(
            application, "com.brirolin.core.Environment", defaultValue
        )
        // parse
        val env: Env = try {
            // valueOf throws on names that are not constants of Env, for example after an enum
            // constant is renamed; the catch maps that to PRODUCT.
            if (!TextUtils.isEmpty(value)) Env.valueOf(value) else Env.PRODUCT
        } catch (e: Throwable) {
            TGLog.i(TAG, "[current] error while parse: $e")
            Env.PRODUCT
        }
        return env
    }

    fun configure(env: Env) {
        TGLog.i(TAG, "[configure] ")
        // store
        PreferenceUtil.setStringCommit(
            GlobalApplicationContext.application(), "com.brirolin.core.Environment", env.name
        )

        // important
        EnvironmentProxy.reset()
        // The preference is written with commit before these resets, so a rebuild that calls
        // current() reads the new value.
        CoreBackendService.reset()
    }

    /**
     * Toggles the proxy's debug flag and HTTP logging together.
     */
    fun enableDebugMode(enabled: Boolean) {
        // only for debug purpose
        EnvironmentProxy.setDebug(enabled)
        // enable logging
        HttpLoggingInterceptor.enableLogging = enabled
    }

}
