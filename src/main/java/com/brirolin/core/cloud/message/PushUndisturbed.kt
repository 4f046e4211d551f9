/*
 * Maps the undisturbed push period from JSON: start and end kept as strings, status read into
 * enable.
 */
package com.brirolin.core.cloud.message

import com.google.gson.annotations.SerializedName

data class PushUndisturbed(
        @SerializedName(value = "start") var start: String? = "",
        @SerializedName(value = "end") var end: String? = "",
        @SerializedName(value = "status") var enable: Boolean? = false
)
