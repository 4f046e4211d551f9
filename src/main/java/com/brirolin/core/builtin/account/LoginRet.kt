/*
 * Gson-mapped login reply holding the user id, the token lifetime in seconds and the access token.
 */
package com.brirolin.core.builtin.account

import com.google.gson.annotations.SerializedName

data class LoginRet(
    @SerializedName("user_id")
    var id: Int? = 0,
    @SerializedName("expires_in")
    var expiresInSeconds: Long? = 0,
    @SerializedName("access_token")
    var accessToken: String? = "",
)
