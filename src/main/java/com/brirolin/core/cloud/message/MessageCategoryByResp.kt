/*
 * Wraps the JSON items array of MessageCategory entries; categories is nullable.
 */
package com.brirolin.core.cloud.message

import com.google.gson.annotations.SerializedName

data class MessageCategoryByResp(
        @SerializedName(value = "items") var categories: List<MessageCategory>? = null
)
