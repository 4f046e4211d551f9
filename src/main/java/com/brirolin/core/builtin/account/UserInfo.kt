/*
 * Holds a user's id and nickname, read from JSON through Gson field names.
 */
package com.brirolin.core.builtin.account

import com.google.gson.annotations.SerializedName

data class UserInfo(
    @SerializedName("user_id")
    var id: Int? = 0,
    @SerializedName("nickname")
    var nickName: String? = ""
)
