/*
 * Holds one device's basic record as Gson maps it from snake_case JSON keys; every field is
 * nullable and defaults to an empty string or false.
 */
package com.brirolin.core.device.manage

import com.google.gson.annotations.SerializedName

data class DeviceInfoBasic(
    @SerializedName("device_id")
    var deviceId: String? = "",
    @SerializedName("device_name")
    var deviceName: String? = "",
    @SerializedName("product_name")
    var productName: String? = "",
    @SerializedName("is_owner")
    var isOwner: Boolean? = false,
    @SerializedName("abilities")
    var deviceAbilities: String? = "",
    @SerializedName("attrs")
    var deviceAttributes: String? = "",
)
