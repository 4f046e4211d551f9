/*
 * Gson-mapped reply to a verification-code request. When robot_check is true, the Password and
 * Register flows run a robot check and request the code again.
 */
package com.brirolin.core.builtin.account

import com.google.gson.annotations.SerializedName

data class RequireVerificationCodeResp(
    @SerializedName("code")
    var code: String = "",
    @SerializedName("expires_in")
    var expiresInSeconds: Int = 0,
    @SerializedName("robot_check")
    var requireRobotCheck: Boolean = false,
    @SerializedName("account_exist")
    var accountExist: Boolean = false
)
