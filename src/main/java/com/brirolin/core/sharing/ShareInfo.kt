/*
 * Gson-mapped share record for a device, as listed by queryShareInfo, including the share type
 * code.
 */
package com.brirolin.core.sharing

import com.google.gson.annotations.SerializedName

data class ShareInfo(
    @SerializedName("share_id")
    var shareId: Int? = 0,

    @SerializedName("share_time")
    var shareTime: String? = "",

    @SerializedName("share_type")
    var shareType: Int? = 0,

    @SerializedName("nickname")
    var nickName: String? = "",

    @SerializedName("user_id")
    var userId: Int? = 0,
) {
    /**
     * Named values for shareType; any other Int received has no name here.
     */
    companion object {
        const val TYPE_PRE_SHARE = 0
        const val TYPE_SHARED = 1
        const val TYPE_REQUEST_SHARE = 2
    }
}
