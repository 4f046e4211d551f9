/*
 * Holds the settings the core SDK is started with, built through the nested Builder. The Builder
 * keeps its own defaults (simplified Chinese language, user protocol agreed, no environment) and
 * build copies them onto a new Configurations, filling an empty package name from the application.
 * The built object's properties stay mutable afterwards.
 */
package com.brirolin.core.initialization

import android.app.Application
import android.text.TextUtils
import com.brirolin.core.backend.service.ep.Env

/**
 * The private constructor means instances come only from Builder.build.
 */
class Configurations private constructor(val application: Application) {

    var appId: String = ""

    var language: String = ""

    var country: String = ""

    var packageName: String = ""

    var debugMode: Boolean = false

    /**
     * Null means no environment was chosen; TGCore.initialize then falls back to Env.PRODUCT.
     */
    var env: Env? = null

    var googleChannel = false

    /**
     * Defaults to true here and in the Builder, so it must be set to false explicitly to keep
     * initialization from requesting the remote configuration.
     */
    var userProtocolAgreed = true

    class Builder(private val application: Application) {

        private var appId: String = ""
        /**
         * Unlike Configurations itself, the builder's language starts as ZH_CN, so a built object
         * has an empty language only if one is set.
         */
        private var language: String = ZH_CN
        private var country: String = ""
        private var packageName: String = ""
        private var debugMode: Boolean = false
        private var env: Env? = null
        private var googleChannel = false

        /**
         * 是否同意了用户协议。
         *
         * 默认已同意用户协议。
         */
        private var userProtocolAgreed = true

        /**
         * 设置App唯一识别ID
         */
        fun setAppId(appId: String): Builder {
            this.appId = appId
            return this
        }

        /**
         * 设置语言，默认[ZH_CN]简体中文。
         */
        fun setLanguage(language: String): Builder {
            this.language = language
            return this
        }

        /**
         * 设置国家
         */
        fun setCountry(country: String): Builder {
            this.country = country
            return this
        }

        /**
         * 设置包名
         * <p>
         * 为空时使用当前包名
         */
        fun setPackageName(packageName: String): Builder {
            this.packageName = packageName
            return this
        }

        /**
         * 打开Debug模式
         */
        fun enableDebugMode(enable: Boolean): Builder {
            this.debugMode = enable
            return this
        }

        fun setEnvironment(env: Env): Builder {
            this.env = env
            return this
        }

        fun setGoogleChannel(googleChannel: Boolean): Builder {
            this.googleChannel = googleChannel
            return this
        }

        /**
         * 设置是否已同意用户协议
         */
        fun setUserProtocolAgreed(userProtocolAgreed: Boolean): Builder = also {
            this.userProtocolAgreed = userProtocolAgreed
        }

        /**
         * Each call returns a new object, so the builder can be reused and later builds take its
         * latest values.
         */
        fun build(): Configurations {
            return Configurations(this.application).also {
                it.appId = this.appId
                it.language = this.language
                it.country = this.country
                it.debugMode = this.debugMode
                it.env = this.env
                it.packageName = this.packageName
                // An unset or empty package name is replaced by the application's own, e.g. ""
                // becomes application.packageName.
                if (TextUtils.isEmpty(it.packageName)) it.packageName = application.packageName
                it.userProtocolAgreed = userProtocolAgreed
                it.googleChannel = googleChannel
            }
        }

        companion object {
            /**
             * 简体中文
             */
            @Deprecated("")
            const val ZH_CN = "zh-cn"
        }

    }
}
