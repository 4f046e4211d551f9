/*
 * Handles forgotten and changed passwords: it requests a FORGET verification code, resets the
 * password with a code, or changes it given the old one. Code requests go through
 * VerificationCode.require. When the reply's data sets requireRobotCheck, a robot check runs on
 * the given Context and its result is sent in a new request. This repeats until the server stops
 * asking or the check fails. Reset and modify send their parameters over HTTP and report either
 * plain success or the server's code and message to a Ret consumer.
 */
package com.brirolin.core.builtin.account

import android.content.Context
import androidx.core.util.Consumer
import com.brirolin.core.backend.service.request.Http
import com.brirolin.core.backend.service.request.HttpResponse
import com.brirolin.core.data.structure.Resp
import com.brirolin.core.data.structure.Ret

class Password {
    /**
     * Public entry point. The first round sends an empty robot-check result because no check has
     * run yet.
     */
    fun requireVerificationCode(
        context: Context,
        accountName: String,
        phoneAreaCode: String = "86",
        consumer: Consumer<Resp<RequireVerificationCodeResp?>>
    ) {
        requestVerificationCode(context, accountName, phoneAreaCode, "", consumer)
    }

    /**
     * Each round builds a new VerificationCode with purpose "FORGET" and passes the robot-check
     * result by name. Its reply always goes to onRequireVerificationCodeResp, which may call this
     * method again.
     */
    private fun requestVerificationCode(
        context: Context,
        accountName: String,
        phoneAreaCode: String = "86",
        robotCheckResult: String = "",
        consumer: Consumer<Resp<RequireVerificationCodeResp?>>
    ) {
        val verificationCode = VerificationCode()
        verificationCode.require(
            accountName,
            "FORGET",
            phoneAreaCode,
            robotCheckResult = robotCheckResult
        ) { resp ->
            onRequireVerificationCodeResp(
                context,
                consumer,
                this,
                accountName,
                phoneAreaCode,
                resp
            )
        }
    }

    /**
     * The password parameter is the instance to re-enter, and the caller passes this. For example:
     * the first reply has requireRobotCheck=true, the check yields token T, and the second request
     * carries T; if that reply has requireRobotCheck=false, the consumer gets it unchanged.
     */
    private fun onRequireVerificationCodeResp(
        context: Context,
        consumer: Consumer<Resp<RequireVerificationCodeResp?>>,
        password: Password,
        accountName: String,
        phoneAreaCode: String,
        resp: Resp<RequireVerificationCodeResp?>
    ) {
        val realResp = resp.data
        // Null data, as in a failed request, does not equal true. Such replies fall through to the
        // else branch and reach the consumer as they came, error code included.
        if (realResp?.requireRobotCheck == true) {
            // The server demands a robot check; request again with its result.
            val verificationCode = VerificationCode()
            verificationCode.robotCheck(context) { resp ->
                onRobotCheckResult(
                    password,
                    context,
                    accountName,
                    phoneAreaCode,
                    consumer,
                    resp
                )
            }
        } else {
            consumer.accept(resp)
        }
    }

    /**
     * Turns the robot check's outcome into either a retry or a final error. The retry keeps the
     * original account name and area code.
     */
    private fun onRobotCheckResult(
        password: Password,
        context: Context,
        accountName: String,
        phoneAreaCode: String,
        consumer: Consumer<Resp<RequireVerificationCodeResp?>>,
        resp: Resp<String?>
    ) {
        // A successful check with null data still retries, but it sends an empty robot-check
        // result, the same as the first round.
        if (resp.success) {
            password.requestVerificationCode(
                context,
                accountName,
                phoneAreaCode,
                resp.data ?: "",
                consumer
            )
        } else {
            // Every unsuccessful check, cancelled or not, reaches the consumer as code -1 with
            // this fixed message; the server is not asked again.
            consumer.accept(Resp.error(-1, "Robot Check Been Canceled"))
        }
    }

    /**
     * Sends username, code, the new pwd and area_code by POST. Unlike login, a successful reset
     * stores no token.
     */
    fun reset(
        accountName: String,
        password: String,
        verificationCode: String,
        phoneAreaCode: String = "86",
        consumer: Consumer<Ret>
    ) {
        Http.build()
            .path("v2/user/pwd/reset")
            .param("username", accountName)
            .param("code", verificationCode)
            .param("pwd", password)
            .param("area_code", phoneAreaCode)
            .post { response ->
                onResetResponse(consumer, response)
            }
    }

    private fun onResetResponse(
        consumer: Consumer<Ret>,
        response: HttpResponse
    ) {
        if (response.isSuccess) {
            consumer.accept(Ret.success())
        } else {
            consumer.accept(Ret.error(response.code ?: -1, response.message ?: ""))
        }
    }

    /**
     * Takes no account name, only the old and new passwords, sent as old_pwd and new_pwd with
     * PATCH.
     */
    fun modify(
        oldPassword: String,
        newPassword: String,
        consumer: Consumer<Ret>
    ) {
        Http.build()
            .path("/v2/user/pwd")
            .param("old_pwd", oldPassword)
            .param("new_pwd", newPassword)
            .patch { response ->
                onModifyResponse(consumer, response)
            }
    }

    private fun onModifyResponse(
        consumer: Consumer<Ret>,
        response: HttpResponse
    ) {
        if (response.isSuccess) {
            consumer.accept(Ret.success())
        } else {
            consumer.accept(Ret.error(response.code ?: -1, response.message ?: ""))
        }
    }
}
