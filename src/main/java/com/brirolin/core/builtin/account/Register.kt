/*
 * Creates and deletes accounts and requests REGISTER verification codes, reporting results to
 * caller-supplied Consumers. Create and destroy each send one Http request and map the response to
 * Ret.success, or to Ret.error with the server's code and message. Code requests go through
 * VerificationCode.require. When the reply's data sets requireRobotCheck, a robot check runs on
 * the given Context and its result is sent in a new request. This repeats until the server stops
 * asking or the check fails or is cancelled.
 */
package com.brirolin.core.builtin.account

import android.content.Context
import androidx.core.util.Consumer
import com.brirolin.core.backend.service.request.Http
import com.brirolin.core.backend.service.request.HttpResponse
import com.brirolin.core.data.structure.Resp
import com.brirolin.core.data.structure.Ret

class Register {

    /**
     * Posts username, code, pwd, area_code and country_code. Omitted values default to area code
     * "86" and country "CN", and the two defaults are independent of each other.
     */
    fun create(
        accountName: String,
        verificationCode: String,
        password: String,
        phoneAreaCode: String = "86",
        countryCode: String = "CN",
        consumer: Consumer<Ret>
    ) {
        Http.build()
            .path("v2/user/signup")
            .param("username", accountName)
            .param("code", verificationCode)
            .param("pwd", password)
            .param("area_code", phoneAreaCode)
            .param("country_code", countryCode)
            .post { response ->
                onCreateResponse(consumer, response)
            }
    }

    /**
     * Sends DELETE to v2/user, the same path Detail reads the profile from. It takes no account
     * name and leaves any stored token as it is.
     */
    fun destroy(
        consumer: Consumer<Ret>
    ) {
        Http.build()
            .path("v2/user")
            .delete { response ->
                onDestroyResponse(consumer, response)
            }
    }

    /**
     * Public entry point. The first round carries an empty robot-check result because no check has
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
     * Each round builds a new VerificationCode with purpose "REGISTER" and passes the robot-check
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
            "REGISTER",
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
     * A failure with no code or message reports -1 and an empty string rather than null.
     */
    private fun onCreateResponse(
        consumer: Consumer<Ret>,
        response: HttpResponse
    ) {
        if (response.isSuccess) {
            consumer.accept(Ret.success())
        } else {
            consumer.accept(Ret.error(response.code ?: -1, response.message ?: ""))
        }
    }

    private fun onDestroyResponse(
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
     * The register parameter is the instance to re-enter, and the caller passes this. For example:
     * the first reply asks for a check, the check returns token T, and the next request sends T;
     * once a reply has requireRobotCheck=false, the consumer gets it, including accountExist.
     */
    private fun onRequireVerificationCodeResp(
        context: Context,
        consumer: Consumer<Resp<RequireVerificationCodeResp?>>,
        register: Register,
        accountName: String,
        phoneAreaCode: String,
        resp: Resp<RequireVerificationCodeResp?>
    ) {
        val realResp = resp.data
        // Null data, as after a failed request, does not equal true. Such replies go straight to
        // the consumer with their error intact.
        if (realResp?.requireRobotCheck == true) {
            // The server demands a robot check; request again with its result.
            val verificationCode = VerificationCode()
            verificationCode.robotCheck(context) { resp ->
                onRobotCheckResult(
                    register,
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
     * Turns the robot check's outcome into either a retry with the same account name and area code
     * or a final error.
     */
    private fun onRobotCheckResult(
        register: Register,
        context: Context,
        accountName: String,
        phoneAreaCode: String,
        consumer: Consumer<Resp<RequireVerificationCodeResp?>>,
        resp: Resp<String?>
    ) {
        // A successful check whose data is null retries with an empty result, just like the first
        // round.
        if (resp.success) {
            register.requestVerificationCode(
                context,
                accountName,
                phoneAreaCode,
                resp.data ?: "",
                consumer
            )
        } else {
            // Any unsuccessful check becomes code -1 with this fixed message, and no further
            // request is made.
            consumer.accept(Resp.error(-1, "Robot Check Been Canceled"))
        }
    }

}
