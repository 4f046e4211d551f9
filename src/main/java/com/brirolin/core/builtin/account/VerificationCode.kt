/*
 * Requests verification codes, runs an invisible captcha check and submits codes for checking,
 * with each result handed back later through a Consumer rather than returned. require and verify
 * post to the backend through the Http builder, and two companion handlers turn each HttpResponse
 * into Resp or Ret. Both handlers map a missing status code to -1 and a missing message to an
 * empty string. The captcha id is companion state shared by every instance, so configureCaptchaId
 * affects all later robotCheck calls.
 */
package com.brirolin.core.builtin.account

import android.content.Context
import android.text.TextUtils
import androidx.core.util.Consumer
import com.netease.nis.captcha.Captcha
import com.netease.nis.captcha.CaptchaConfiguration
import com.netease.nis.captcha.CaptchaConfiguration.LangType
import com.netease.nis.captcha.CaptchaConfiguration.ModeType
import com.netease.nis.captcha.CaptchaListener
import com.brirolin.core.backend.service.request.Http
import com.brirolin.core.backend.service.request.HttpResponse
import com.brirolin.core.data.structure.Resp
import com.brirolin.core.data.structure.Ret
import java.util.Locale

/**
 * 发送验证码服务及验证服务
 */
class VerificationCode {

    companion object {
        /**
         * Read only when robotCheck builds its configuration, so configureCaptchaId must run
         * before robotCheck for a new id to take effect.
         */
        private var captchaId: String = "YOUR_CAPTCHA_ID"

        /**
         * A successful reply whose body does not parse into RequireVerificationCodeResp still
         * counts as failure with code -1, so success always carries a non-null payload.
         */
        private fun handleRequireResult(
            consumer: Consumer<Resp<RequireVerificationCodeResp>>,
            response: HttpResponse
        ) {
            if (response.isSuccess) {
                val respData = response.parse(RequireVerificationCodeResp::class.java)
                if (respData == null) {
                    consumer.accept(Resp.error(-1, "error while parse"))
                } else {
                    consumer.accept(Resp.success(respData))
                }
            } else {
                consumer.accept(
                    Resp.error(
                        response.code ?: -1,
                        response.message ?: ""
                    )
                )
            }
        }

        /**
         * Verification needs no body: success alone yields Ret.success(), and a failure passes on
         * the server's code and message.
         */
        private fun handleVerifyResult(consumer: Consumer<Ret>, response: HttpResponse) {
            if (response.isSuccess) {
                consumer.accept(Ret.success())
            } else {
                consumer.accept(
                    Ret.error(
                        response.code ?: -1,
                        response.message ?: ""
                    )
                )
            }
        }

        fun configureCaptchaId(id: String) {
            captchaId = id
        }
    }

    /**
     * Posts the account name, scene, area code, token and robot-check result with authorization
     * skipped.
     */
    fun require(
        accountName: String = "",
        scene: String,
        phoneAreaCode: String = "",
        token: String = "",
        robotCheckResult: String = "",
        consumer: Consumer<Resp<RequireVerificationCodeResp>>
    ) {
        Http.build()
            .path("/v2/msg/send-code")
            .param("username", accountName)
            .ignoreAuthorization(true)
            .param("scene", scene)
            .param("area_code", phoneAreaCode)
            .param("token", token)
            .param("robot_check", robotCheckResult)
            .post {
                handleRequireResult(consumer, it)
            }
    }

    fun robotCheck(
        context: Context,
        consumer: Consumer<Resp<String>>
    ) {
        // Builds the enum suffix from the default locale's language, so language "en" becomes "EN"
        // and is looked up as "LANG_EN".
        val lang = Locale.getDefault().language.toUpperCase(Locale.getDefault())
        var language = LangType.LANG_ZH_CN
        // valueOf throws when no LangType constant has that name, and the catch then keeps
        // LANG_ZH_CN as the fallback.
        try {
            language = LangType.valueOf("LANG_$lang")
        } catch (ignored: Throwable) {
        }
        val configuration =
            CaptchaConfiguration.Builder().mode(ModeType.MODE_INTELLIGENT_NO_SENSE).captchaId(
                captchaId
            ).languageType(language).listener(object : CaptchaListener {
                override fun onReady() {}
                override fun onValidate(result: String, validate: String, msg: String) {
                    // result is compared as the string "true". A pass hands the validate token to
                    // the consumer, and a failure hands on the captcha message with code -1.
                    if (TextUtils.equals("true", result)) {
                        consumer.accept(Resp.success(validate))
                    } else {
                        consumer.accept(Resp.error(-1, msg))
                    }
                }

                // The user closing the dialog ends the check as an error; the close that follows a
                // passed check reports nothing.
                override fun onClose(closeType: Captcha.CloseType) {
                    if (closeType == Captcha.CloseType.USER_CLOSE) {
                        consumer.accept(Resp.error(-1, "closed"))
                    }
                }
                // Captcha errors pass the library's own code on to the consumer instead of -1.
                override fun onError(code: Int, msg: String) {
                    consumer.accept(Resp.error(code, msg))
                }
            }).build(context)
        // The shared Captcha instance is re-initialised with this configuration on every call
        // before validation starts.
        Captcha.getInstance().init(configuration).validate()
    }

    /**
     * Unlike require, this uses Http.create() and does not call ignoreAuthorization. It posts the
     * username, scene and code, and the result arrives through handleVerifyResult.
     */
    fun verify(
        accountName: String,
        scene: String = "",
        code: String = "",
        consumer: Consumer<Ret>
    ) {
        Http.create()
            .path("/msg/verify-code")
            .param("username", accountName)
            .param("scene", scene)
            .param("code", code)
            .post {
                handleVerifyResult(consumer, it)
            }
    }
}
