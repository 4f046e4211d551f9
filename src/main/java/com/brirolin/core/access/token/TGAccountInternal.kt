/*
 * Logs in with an account and password and reports the returned token string through a callback on
 * the main thread. Empty input is rejected at once on the caller's thread. Otherwise a request
 * runs on the IO scheduler, and the reply is handled either as a token or as an error.
 */
package com.brirolin.core.access.token

import android.text.TextUtils
import androidx.core.util.Consumer
import com.brirolin.core.backend.service.http.HttpConfigurations
import com.brirolin.core.backend.service.request.Http
import com.brirolin.core.backend.service.request.HttpResponse
import com.brirolin.core.data.structure.Resp
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * 使用账号和密码直接登录
 */
@Deprecated("")
object TGAccountInternal {

    fun login(
        account: String,
        password: String,
        callback: Consumer<Resp<String>>
    ) {
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            callback.accept(Resp.error(-1, "empty input"))
            return
        }
        // The package name is replaced globally before the request, so later requests also use
        // this value.
        HttpConfigurations.getInstance().setPackageName("com.example.camera")
        Http.create()
            .path("/app/user/login")
            .param("username", account)
            .param("pwd", password)
            .post()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                onLoginResponse(callback, it)
            }, {
                onLoginFailure(callback, it)
            })
    }

    private fun onLoginResponse(callback: Consumer<Resp<String>>, response: HttpResponse) {
        val json = response.asJsonObject()
        // A missing body, a missing field or an empty token all lead to the error branch.
        val token = json?.get("token")?.asString ?: ""
        if (!TextUtils.isEmpty(token)) {
            callback.accept(Resp.success(token))
        } else {
            callback.accept(Resp.error(response.code ?: -1, response.message ?: ""))
        }
    }

    private fun onLoginFailure(callback: Consumer<Resp<String>>, e: Throwable) {
        // Transport failures are always reported with code -1.
        callback.accept(Resp.error(-1, e.message ?: ""))
    }

}
