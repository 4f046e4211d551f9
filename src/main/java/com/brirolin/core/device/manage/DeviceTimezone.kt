/*
 * Gson-mapped device time zone and local time, both kept as strings.
 */
package com.brirolin.core.device.manage

import com.google.gson.annotations.SerializedName

data class DeviceTimezone(
    @SerializedName("tz")
    var timezone: String? = "",
    @SerializedName("time")
    var deviceTime: String? = ""
)
