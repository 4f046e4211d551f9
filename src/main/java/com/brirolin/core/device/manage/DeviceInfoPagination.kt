/*
 * One page of device records, parsed from the items and total keys.
 */
package com.brirolin.core.device.manage

import com.google.gson.annotations.SerializedName

data class DeviceInfoPagination(
    @SerializedName("items")
    var list: List<DeviceInfoBasic>? = null,
    @SerializedName("total")
    var total: Int? = 0,
)
