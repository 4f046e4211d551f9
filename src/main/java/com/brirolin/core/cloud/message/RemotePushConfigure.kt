/*
 * Maps the whole push setup from JSON: global_status into enable, an interval, one PushUndisturbed
 * period and the item list of PushSwitch entries.
 */
package com.brirolin.core.cloud.message

import com.google.gson.annotations.SerializedName

data class RemotePushConfigure(
        @SerializedName(value = "global_status") var enable: Boolean? = false,
        @SerializedName(value = "interval") var interval: Int? = 0,
        @SerializedName(value = "undisturbed") var undisturbed: PushUndisturbed? = null,
        @SerializedName(value = "item") var switcher: List<PushSwitch>? = null
)
