/*
 * Reads the current user's profile from v2/user and changes its nickname with a PATCH. Each public
 * method builds an Http request, and its callback hands the HttpResponse to a private handler that
 * turns it into a Resp or Ret for the caller's Consumer.
 */
package com.brirolin.core.builtin.account

import androidx.core.util.Consumer
import com.brirolin.core.backend.service.request.Http
import com.brirolin.core.backend.service.request.HttpResponse
import com.brirolin.core.data.structure.Resp
import com.brirolin.core.data.structure.Ret

class Detail {

    fun require(
        consumer: Consumer<Resp<UserInfo?>>
    ) {
        Http.build()
            .path("v2/user")
            .get { response ->
                onRequireResponse(consumer, response)
            }
    }

    private fun onRequireResponse(
        consumer: Consumer<Resp<UserInfo?>>,
        response: HttpResponse
    ) {
        // A successful HTTP response can still fail here: if the body does not parse into
        // UserInfo, the consumer gets error code -1.
        if (response.isSuccess) {
            val userInfo = response.parse(UserInfo::class.java)
            if (userInfo == null) {
                consumer.accept(Resp.error(-1, "error while parse"))
            } else {
                consumer.accept(Resp.success(userInfo))
            }
        } else {
            // A missing code or message falls back to -1 and an empty string, so no null reaches
            // Resp.error.
            consumer.accept(Resp.error(response.code ?: -1, response.message ?: ""))
        }
    }

    /**
     * The nickname is the only parameter. On success the consumer gets a bare Ret.success with no
     * echoed profile.
     */
    fun modifyNickname(
        nickName: String,
        consumer: Consumer<Ret>
    ) {
        Http.build()
            .path("v2/user/nickname")
            .param("nickname", nickName)
            .patch { response ->
                onModifyNicknameResponse(consumer, response)
            }
    }

    private fun onModifyNicknameResponse(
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
