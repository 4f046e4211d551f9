/*
 * Asks the backend to rename a device with a PATCH request carrying the id and new name, and
 * reports the outcome to the caller's consumer as a Ret.
 */
package com.brirolin.core.device.manage

import androidx.core.util.Consumer
import com.brirolin.core.backend.service.request.Http
import com.brirolin.core.backend.service.request.HttpResponse
import com.brirolin.core.data.structure.Ret

object DeviceRename {
    private fun dispatchResult(callback: Consumer<Ret>, response: HttpResponse) {
        if (response.isSuccess) {
            callback.accept(Ret.success())
        } else {
            // A failed response with no code or message still yields a Ret, using 0 and an empty
            // string instead.
            callback.accept(Ret.error(response.code ?: 0, response.message ?: ""))
        }
    }

    fun require(deviceId: String, newName: String, callback: Consumer<Ret>) {
        Http.build().path("/v2/device/name").param("device_id", deviceId)
            .param("name", newName).patch { response: HttpResponse ->
                dispatchResult(callback, response)
            }
    }
}
