/*
 * Gson target for the share code string that createCode returns.
 */
package com.brirolin.core.sharing

import com.google.gson.annotations.SerializedName

data class ShareCodeResp(
    @SerializedName("code")
    var code: String? = ""
)
