/*
 * Gson-mapped online flag and up/down times of a device; every field is nullable but has a
 * non-null default.
 */
package com.brirolin.core.device.manage

import com.google.gson.annotations.SerializedName

data class DeviceOnlineStatus(
    @SerializedName("is_online")
    var isOnline: Boolean? = false,
    @SerializedName("up_at")
    var onlineAt: Long? = 0,
    @SerializedName("down_at")
    var offlineAt: Long? = 0
)
