/*
 * Sends a device's new time and zone to the backend in one PATCH request and turns the response
 * into a Ret for the consumer.
 */
package com.brirolin.core.device.manage

import androidx.core.util.Consumer
import com.brirolin.core.backend.service.request.Http
import com.brirolin.core.backend.service.request.HttpResponse
import com.brirolin.core.data.structure.Ret

object DeviceTime {
    private fun dispatchResult(consumer: Consumer<Ret>, response: HttpResponse) {
        if (response.isSuccess) {
            consumer.accept(Ret.success())
        } else {
            // Unlike the rename and unbind calls, a missing error code falls back to -1 here, not
            // 0.
            consumer.accept(Ret.error(response.code ?: -1, response.message ?: ""))
        }
    }

    fun modifyTimeZone(deviceId: String, time: String, zone: String, consumer: Consumer<Ret>) {
        Http.build().path("/v2/device/tz").param("device_id", deviceId)
            .param("time", time).param("zone", zone).patch { response: HttpResponse ->
                dispatchResult(consumer, response)
            }
    }
}
