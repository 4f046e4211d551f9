/*
 * Maps one message category from the JSON keys tag, name and icon into nullable strings.
 */
package com.brirolin.core.cloud.message

import com.google.gson.annotations.SerializedName

data class MessageCategory(
        @SerializedName(value = "tag") var categoryLabel: String? = "",
        @SerializedName(value = "name") var categoryName: String? = "",
        @SerializedName(value = "icon") var categoryIcon: String? = ""
)
