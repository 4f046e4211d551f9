/*
 * Gson-mapped query body holding the des_key string and the list of CloudRecord items.
 */
package com.brirolin.core.media.source.impl.cloud

import com.google.gson.annotations.SerializedName

data class CloudRecordCollection(
    @SerializedName("des_key") var decryptKey: String? = "",
    @SerializedName("items") var events: List<CloudRecord>? = null
)
