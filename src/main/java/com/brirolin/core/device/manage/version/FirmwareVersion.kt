/*
 * Gson-mapped pair holding a device's current firmware version and the available target version.
 */
package com.brirolin.core.device.manage.version

import com.google.gson.annotations.SerializedName

data class FirmwareVersion(
    @SerializedName("current_version") var current: CurrentVersion? = null,
    @SerializedName("target_version") var available: AvailableVersion? = null
)
