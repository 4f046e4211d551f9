/*
 * Gson-mapped details of a share code: its creation and expiry times, the device names, and the
 * owner's nickname and user id.
 */
package com.brirolin.core.sharing

import com.google.gson.annotations.SerializedName

data class ShareCode(
    @SerializedName("created_at")
    var createdAt: Long? = 0L,

    @SerializedName("expired_at")
    var expiresAt: Long? = 0L,

    @SerializedName("device")
    var deviceName: List<String>? = null,

    @SerializedName("nickname")
    var ownerNickName: String? = "",

    @SerializedName("user_id")
    var ownerUserId: Int? = 0
)
