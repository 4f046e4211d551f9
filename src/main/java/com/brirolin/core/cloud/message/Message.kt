/*
 * Holds one cloud message read from JSON through Gson and turns it into a cloud storage playback
 * source with toDataSource. Every field is nullable, so that method must handle nulls.
 */
package com.brirolin.core.cloud.message

import com.google.gson.annotations.SerializedName
import com.brirolin.core.media.source.impl.cloud.CloudStorageMediaSource

data class Message(
        @SerializedName(value = "id") var id: String? = "",
        @SerializedName(value = "ossid") var storageId: String? = "",
        @SerializedName(value = "time") var startTime : Long? = 0L,
        @SerializedName(value = "end_time") var endTime : Long? = 0L,
        @SerializedName(value = "image") var image: String? = "",
        @SerializedName(value = "thumbnail") var thumbnail: String? = "",
        @SerializedName(value = "can_play") var containsVideo : Boolean? = null,
        @SerializedName(value = "tag") var event : Event? = null
) {
    private companion object

    /**
     * Builds the source from the two times and storageId, which passes through as-is even when
     * null.
     */
    fun toDataSource(): CloudStorageMediaSource.DataSource {
        // Null times fall back to 0, so the comparison below always has numbers: startTime 5000
        // with endTime null or 4000 gives endTime 35000.
        val timeStart = startTime ?: 0
        val timeEnd = endTime ?: 0
        // Without a valid end time, the clip is assumed to last 30 seconds
        return CloudStorageMediaSource.DataSource(
                startTime = timeStart,
                endTime = if (timeEnd > timeStart) timeEnd else timeStart + 30 * 1000,
                ossId = storageId
        )
    }
}
