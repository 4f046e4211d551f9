/*
 * Signs the user in and out against the v2/user endpoints and reports results through
 * caller-supplied Consumers. A successful login parses a LoginRet and writes its access token into
 * the HttpConfigurations singleton before the consumer is told. Logout only calls the server and
 * reports the result; it does not touch the stored token.
 */
package com.brirolin.core.builtin.account

import androidx.core.util.Consumer
import com.brirolin.core.backend.service.http.HttpConfigurations
import com.brirolin.core.backend.service.request.Http
import com.brirolin.core.backend.service.request.HttpResponse
import com.brirolin.core.data.structure.Resp
import com.brirolin.core.data.structure.Ret

class Login {

    /**
     * The username, pwd and area_code parameters are sent by POST; phoneAreaCode defaults to "86"
     * when the caller omits it.
     */
    fun login(
        accountName: String,
        password: String,
    phoneAreaCode: String = "86",
    consumer: Consumer<Resp<LoginRet?>>
    ) {
        Http.build()
            .path("v2/user/login")
            .param("username", accountName)
            .param("pwd", password)
            .param("area_code", phoneAreaCode)
            .post { response ->
                onLoginResponse(consumer, response)
            }
    }

    private fun onLoginResponse(
        consumer: Consumer<Resp<LoginRet?>>,
        response: HttpResponse
    ) {
        if (response.isSuccess) {
            val ret = response.parse(LoginRet::class.java)
            // A success status whose body cannot be parsed becomes error -1, and the stored token
            // is not changed in that case.
            if (ret == null) {
                consumer.accept(Resp.error(-1, "error while parse"))
            } else {
                // The token is stored before the consumer runs, so work started inside the
                // callback sees it. A null accessToken stores an empty string, which overwrites
                // any earlier token.
                HttpConfigurations.getInstance().userToken = ret.accessToken ?: ""
                consumer.accept(Resp.success(ret))
            }
        } else {
            consumer.accept(Resp.error(response.code ?: -1, response.message ?: ""))
        }
    }


    /**
     * This method neither clears nor reads HttpConfigurations.userToken, so the token from login
     * stays set after logout succeeds.
     */
    fun logout(
        consumer: Consumer<Ret>
    ) {
        Http.build()
            .path("v2/user/logout")
            .get { response ->
                onLogoutResponse(consumer, response)
            }
    }

    private fun onLogoutResponse(consumer: Consumer<Ret>, response: HttpResponse) {
        if (response.isSuccess) {
            consumer.accept(Ret.success())
        } else {
            consumer.accept(Ret.error(response.code ?: -1, response.message ?: ""))
        }
    }

}
