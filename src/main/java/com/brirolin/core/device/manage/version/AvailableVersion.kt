/*
 * Holds the details of a firmware version that can be installed, read from JSON through Gson's
 * serialized names.
 */
package com.brirolin.core.device.manage.version

import com.google.gson.annotations.SerializedName

data class AvailableVersion(

    @SerializedName("version")
    var version: String? = "",

    @SerializedName("download_link")
    var downloadUrl: String? = "",

    @SerializedName("file_size")
    var fileSize: Long? = 0,

    @SerializedName("md5")
    var md5: String? = "",

    @SerializedName("content")
    var upgradeDesc: String? = "",
)
