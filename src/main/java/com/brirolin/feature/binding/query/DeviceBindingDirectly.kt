/*
 * Asks the backend to bind a device by its id, posting an optional display name. The callback
 * receives Ret.success when the HTTP response succeeds, and otherwise Ret.error with the
 * response's code and message.
 */
package com.brirolin.feature.binding.query

import androidx.core.util.Consumer
import com.brirolin.core.backend.service.request.Http
import com.brirolin.core.backend.service.request.HttpResponse
import com.brirolin.core.data.structure.Ret

object DeviceBindingDirectly {

    fun require(deviceId: String, deviceName: String? = "", callback: Consumer<Ret?>) {
        Http.build()
            .path("/v2/device/bind/${deviceId}")
            .param("name", deviceName ?: "")
            .post {
                onBindResponse(callback, it)
            }
    }

    private fun onBindResponse(callback: Consumer<Ret?>, response: HttpResponse) {
        if (response.isSuccess) {
            callback.accept(Ret.success())
        } else {
            // Missing error fields become code 0 and an empty message, unlike the -1 fallback used
            // by the pre-bind calls.
            callback.accept(Ret.error(response.code ?: 0, response.message ?: ""))
        }
    }
}
