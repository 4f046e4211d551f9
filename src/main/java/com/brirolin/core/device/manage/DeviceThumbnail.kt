/*
 * Gson-mapped device thumbnail: the image path becomes url and the event time becomes updateAt.
 */
package com.brirolin.core.device.manage

import com.google.gson.annotations.SerializedName

data class DeviceThumbnail(
    @SerializedName("image_path")
    var url: String? = "",
    @SerializedName("event_time")
    var updateAt: Long? = 0
)
