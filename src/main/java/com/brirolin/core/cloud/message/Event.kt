package com.brirolin.core.cloud.message

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so a payload missing any key still deserializes.
 */
data class Event(
    @SerializedName("icon") var categoryIcon: String? = "",  // 云端 message 类型的 icon
    @SerializedName("msg") var msg: String? = "",  // 云端 message 的 消息内容
    @SerializedName("name") var categoryName: String? = "",  // 云端 message 类型的名称
    @SerializedName("tag") var categoryLabel: String? = "",  // 云端 message 类型的标签
    @SerializedName("extra") var extra: JsonObject? = null
)
