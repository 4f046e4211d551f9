/*
 * Holds the push settings that updatePushingSwitch turns into JSON under the SerializedName keys.
 */
package com.brirolin.core.cloud.message

import com.google.gson.annotations.SerializedName

data class LocalPushConfigure(
    @SerializedName("global_status") var enable: Boolean? = false,
    @SerializedName("interval") var interval: Int? = 0,
    @SerializedName("undisturbed") var undisturbed: PushUndisturbed? = null,
    @SerializedName("tag") var tagWhichNeedToPush: List<String>? = null,
)
