/*
 * Turns a caller-supplied user token into a Token from the auth endpoint and keeps it as
 * process-wide state. configure stores the user token, then requests the Token. The response
 * handler may run on any thread; it caches the Token, spreads its user id to the HTTP settings,
 * the camera hub and the persistent connection, and posts the result to the main thread.
 * Unauthorized events are also posted to the main thread for the single listener. clear undoes the
 * cached state.
 */
package com.brirolin.core.access.token

import android.os.Handler
import android.os.Looper
import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import androidx.core.util.Consumer
import com.brirolin.core.backend.service.auth.UnauthorizedDispatcher
import com.brirolin.core.backend.service.http.HttpConfigurations
import com.brirolin.core.backend.service.request.Http
import com.brirolin.core.backend.service.request.HttpResponse
import com.brirolin.core.data.structure.Resp
import com.brirolin.module.camera.hub.CameraHub
import com.brirolin.module.socket.PersistentConnection

object Authentication {

    /**
     * Every callback and listener is delivered through this main-looper handler, whatever thread
     * the response or error arrives on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private var token: Token? = null
    private var verificationListener: Consumer<com.brirolin.core.access.token.Error>? = null

    /**
     * The user token is set before the request, so the request itself can use it. Unauthorized
     * dispatch is switched off here, so a rejected token comes back through the callback and not
     * through the verification listener.
     */
    fun configure(brirolinUserToken: String, callback: Consumer<Resp<Token>>) {
        // ✅ 配置
        HttpConfigurations.getInstance().userToken = brirolinUserToken
        // ✅ 发起请求
        Http
            .build()
            .unauthorizedDispatch(false)
            .path("v2/auth/token")
            .get { response ->
                onTokenResponse(brirolinUserToken, callback, response)
            }
    }

    fun getToken(): Token? = token

    @MainThread
    fun observeOnVerificationFailed(consumer: Consumer<com.brirolin.core.access.token.Error>) {
        // Only one listener is kept. A later call replaces both this consumer and the dispatcher
        // hook.
        verificationListener = consumer
        // listen
        UnauthorizedDispatcher.setListener { code, message ->
            postError(code, message)
        }
    }

    @MainThread
    fun clear() {
        token = null
        // 清除数据
        HttpConfigurations.getInstance().userToken = ""
        // After this, configure must run again before the persistent connection is launched anew.
        PersistentConnection.destroy()
    }

    @AnyThread
    private fun postError(code: Int, message: String) {
        mainHandler.post { notifyError(code, message) }
    }

    @MainThread
    private fun notifyError(code: Int, message: String) {
        verificationListener?.accept(com.brirolin.core.access.token.Error(code, message))
    }

    @AnyThread
    private fun onTokenResponse(
        brirolinUserToken: String,
        callback: Consumer<Resp<Token>>,
        response: HttpResponse
    ) {
        val result: Resp<Token>
        if (response.isSuccess && response.data != null) {
            // accept
            val token = response.parse(Token::class.java)
            if (token != null) {
                this.token = token

                // A missing user id becomes 0, and that 0 is sent on to the settings, the camera
                // hub and the connection.
                val userId = token.id ?: 0

                HttpConfigurations.getInstance().setUserId(userId)
                HttpConfigurations.getInstance().userToken = brirolinUserToken

                CameraHub.getInstance().userId = userId

                PersistentConnection.launch(userId)

                // The returned Token carries the caller's user token, not any value parsed from
                // the response.
                token.token = brirolinUserToken
            }
            // A success reply whose body does not parse still gives a success result, with a null
            // token.
            result = Resp.success(token)
        } else {
            // Missing code or message fall back to 0 and an empty string.
            result = Resp.error(response.code ?: 0, response.message ?: "")
        }
        mainHandler.post { deliverResult(callback, result) }
    }

    @MainThread
    private fun deliverResult(callback: Consumer<Resp<Token>>, result: Resp<Token>) {
        callback.accept(result)
    }

}
