/*
 * Produces the Wi-Fi binding configuration string for a new device through a chain of asynchronous
 * callbacks. create checks the signed-in user id, and requestPreBind posts the local time zone to
 * the pre-bind endpoint. onPreBindResponse turns that reply into a token or an error, and
 * onPreBindResult combines the token with the Wi-Fi name, password and user id through
 * DeviceWiFiConfiguration. Each path ends by passing a Resp to the caller's consumer, holding
 * either the configuration string or an error code and message.
 */
package com.brirolin.feature.binding.prepare

import android.text.TextUtils
import androidx.core.util.Consumer
import com.google.gson.annotations.SerializedName
import com.brirolin.core.access.token.Authentication
import com.brirolin.core.backend.service.request.Http
import com.brirolin.core.backend.service.request.HttpResponse
import com.brirolin.core.data.structure.Resp
import com.brirolin.module.add.wifi.DeviceWiFiConfiguration
import java.util.TimeZone

object DeviceBindingConfiguration {

    fun create(wifiName: String, wifiPassword: String, consumer: Consumer<Resp<String>>) {
        val token = Authentication.getToken()
        val userId = token?.id ?: 0
        // A missing token and an id of 0 both end here with code -1, so no pre-bind request is
        // sent.
        if (userId == 0) {
            consumer.accept(Resp.error(-1, "token not configured"))
        } else {
            requestPreBind {
                onPreBindResult(wifiName, wifiPassword, userId, consumer, it)
            }
        }
    }

    private fun onPreBindResult(
        wifiName: String,
        wifiPassword: String,
        userId: Int,
        consumer: Consumer<Resp<String>>,
        resp: Resp<String>
    ) {
        // Only a success carrying a non-empty token becomes a configuration; any other Resp is
        // passed through as received.
        if ((resp.success) && !TextUtils.isEmpty(resp.data)) {
            val wifiConfig: String = DeviceWiFiConfiguration.createWiFiConfig(
                wifiName,
                wifiPassword,
                userId.toString(),
                resp.data ?: ""
            )
            consumer.accept(Resp.success(wifiConfig))
        } else {
            consumer.accept(resp)
        }
    }

    private fun requestPreBind(consumer: Consumer<Resp<String>>) {
        val sb = StringBuilder()
        // The tz value is the short, standard-time display name in the default locale, a comma,
        // then the zone ID, for example "CET,Europe/Berlin".
        sb.append(TimeZone.getDefault().getDisplayName(false, 0))
        sb.append(",").append(TimeZone.getDefault().getID())
        Http.build()
            .path("/v2/device/pre-bind")
            .param("tz", sb.toString())
            .post { onPreBindResponse(consumer, it) }
    }

    private fun onPreBindResponse(consumer: Consumer<Resp<String>>, response: HttpResponse) {
        if (response.isSuccess) {
            // A null parse result and a null token both lead to "token response empty"; an empty
            // token string still counts as success here.
            val preBindingResp: PreBindingResp? =
                response.parse<PreBindingResp?>(PreBindingResp::class.java)
            val token: String? = preBindingResp?.token
            if (token != null) {
                consumer.accept(Resp.success(token))
            } else {
                consumer.accept(Resp.error(-1, "token response empty"))
            }
        } else {
            // When the response carries no code or message, the error falls back to -1 and an
            // empty string.
            consumer.accept(
                Resp.error(
                    response.code ?: -1,
                    response.message ?: ""
                )
            )
        }
    }

    /**
     * Gson mapping of the pre-bind reply body.
     */
    private data class PreBindingResp(
        @SerializedName("token")
        var token: String = "",

        @SerializedName("expires_in")
        var expiresInSeconds: String = ""
    )
}
