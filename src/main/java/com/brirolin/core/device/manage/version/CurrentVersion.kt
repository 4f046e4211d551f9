package com.brirolin.core.device.manage.version

import com.google.gson.annotations.SerializedName

/**
 * @Description: 当前版本
 */
data class CurrentVersion(

    /***
     * 模块id
     */
    @SerializedName("model_id")
    var id: String? = "",

    /***
     * 当前版本号
     */
    @SerializedName("version")
    var version: String? = "",

    /***
     * sdk 版本号
     */
    @SerializedName("sdkver")
    var sdkVersion: Int? = 0
)
