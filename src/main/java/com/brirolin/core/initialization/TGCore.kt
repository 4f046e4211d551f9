/*
 * Starts the core SDK from a Configurations object in a fixed order. It registers the application
 * context and logging, sets the backend environment, then configures the proxy's default host and
 * hub. It then sets up HTTP logging, the camera hub and the request settings, and finally requests
 * the remote configuration when the user protocol is agreed. Both methods are synchronized on the
 * object, so overlapping calls run one after another.
 */
package com.brirolin.core.initialization

import android.app.Application
import android.text.TextUtils
import com.brirolin.base.toolkit.GlobalApplicationContext
import com.brirolin.core.backend.service.BuildConfig
import com.brirolin.core.backend.service.ep.Env
import com.brirolin.core.backend.service.ep.Environment
import com.brirolin.core.backend.service.ep.EnvironmentProxy
import com.brirolin.core.backend.service.http.HttpConfigurations
import com.brirolin.core.backend.service.interceptor.HttpLoggingInterceptor
import com.brirolin.core.trouble.shooting.logging.LiveTimeLogging
import com.brirolin.core.trouble.shooting.logging.RuntimeLogging
import com.brirolin.module.camera.hub.CameraHub
import com.tg.app.util.BizLogWrapper
import com.tg.appcommon.android.TGLog

object TGCore {

    @Synchronized
    fun initialize(configuration: Configurations) {
        // Set before anything else, since other SDK code, such as the talkback permission check
        // and the socket launch, reads GlobalApplicationContext.application().
        GlobalApplicationContext.setApplication(configuration.application)

        TGLog.init(configuration.application)
        TGLog.i("TGCore_", "[initialize] VERSION = ${BuildConfig.CORE_SDK_VERSION}")

        val env = configuration.env
        // A null env means production, e.g. a Builder without setEnvironment yields Env.PRODUCT.
        if (env != null) {
            TGLog.i("TGCore_", "[initialize] use custom Environment = $env")
            Environment.configure(env)
        } else {
            TGLog.i("TGCore_", "[initialize] use Environment PRODUCT as default")
            Environment.configure(Env.PRODUCT)
        }

        EnvironmentProxy.configureDefaultHost()
        EnvironmentProxy.configureHub()

        HttpLoggingInterceptor.init(configuration.application)
        CameraHub.getInstance().initSDK(configuration.application)

        HttpConfigurations.getInstance().setGoogleChannel(configuration.googleChannel)
        // Builder.build already fills an empty package name, so this guard matters only for a name
        // cleared on the Configurations after build.
        if (!TextUtils.isEmpty(configuration.packageName)) {
            HttpConfigurations.getInstance().setPackageName(configuration.packageName)
        }
        HttpConfigurations.getInstance().setAppId(configuration.appId)
        HttpConfigurations.getInstance().setLanguage(configuration.language)

        RuntimeLogging.enableDebugMode(configuration.debugMode)

        // With agreement false the remote configuration is not requested here; calling
        // initializeOnUserProtocolAgreed later requests it.
        if (configuration.userProtocolAgreed) {
            initializeOnUserProtocolAgreed(configuration.application)
        }

        BizLogWrapper.setInstance(LiveTimeLogging)
    }

    /**
     * 当用户同意用户协议后，才调用这个函数
     *
     */
    @Deprecated("No need to invoke")
    @Synchronized
    fun initializeOnUserProtocolAgreed(application: Application) {
        TGLog.i("TGCore_", "[initializeAfterProtocolAgreed] ")

        // Nothing here checks agreement, so the caller decides when consent has been given.
        EnvironmentProxy.requireRemoteConfiguration()
    }
}
