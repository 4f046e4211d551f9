/*
 * Gson response body whose "items" array becomes a nullable list.
 */
package com.brirolin.core.sharing

import com.google.gson.annotations.SerializedName

data class ShareUserResp(@SerializedName("items") var list: List<ShareInfo>? = null)
