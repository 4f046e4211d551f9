/*
 * Maps one per-category push switch from JSON, reading its status key into the enable flag.
 */
package com.brirolin.core.cloud.message

import com.google.gson.annotations.SerializedName

data class PushSwitch(
        @SerializedName(value = "tag") var categoryLabel: String? = "",
        @SerializedName(value = "name") var categoryName: String? = "",
        @SerializedName(value = "status") var enable: Boolean? = false
)
