/*
 * Removes a device's binding with a DELETE request whose path carries the device id, then reports
 * success, or the error code and message, to the consumer as a Ret.
 */
package com.brirolin.core.device.manage

import androidx.core.util.Consumer
import com.brirolin.core.backend.service.request.Http
import com.brirolin.core.backend.service.request.HttpResponse
import com.brirolin.core.data.structure.Ret

object DeviceUnbind {
    private fun dispatchResult(callback: Consumer<Ret>, response: HttpResponse) {
        if (response.isSuccess) {
            callback.accept(Ret.success())
        } else {
            // A missing code becomes 0 and a missing message becomes an empty string.
            callback.accept(Ret.error(response.code ?: 0, response.message ?: ""))
        }
    }

    fun require(deviceId: String, callback: Consumer<Ret>) {
        Http.build().path("v2/device/binding/$deviceId")
            .delete { response: HttpResponse ->
                dispatchResult(callback, response)
            }
    }
}
