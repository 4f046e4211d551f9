/*
 * Gson model of one device list page: a total count and the devices read from the "list" key.
 */
package com.brirolin.module.camera.query

import com.google.gson.annotations.SerializedName
import com.brirolin.core.data.structure.Device

data class CoreDevicePaginationResp(
    @SerializedName("total")
    var total: Int? = 0,
    @SerializedName("list")
    var devices: List<Device>? = emptyList(),
)
