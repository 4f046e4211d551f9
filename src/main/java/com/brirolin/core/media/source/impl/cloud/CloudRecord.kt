/*
 * Gson-mapped cloud recording entry that holds a recording mode, start and end times, a storage
 * id, a thumbnail and an optional event tag. It can be converted into a playback DataSource.
 */
package com.brirolin.core.media.source.impl.cloud

import com.google.gson.annotations.SerializedName
import com.brirolin.core.cloud.message.Event

data class CloudRecord(
    @SerializedName("recording_mode") var recordMode: String? = "",

    @SerializedName("start_time") var startTime: Long? = 0L,
    @SerializedName("end_time") var endTime: Long? = 0L,

    @SerializedName("ossid") var storageId: String? = "",
    @SerializedName("thumbnail") var thumbnail: String? = "",

    @SerializedName("tag") var event: Event? = null
) {
    fun isIncidentMode(): Boolean {
        return RECORD_MODE_INCIDENT == recordMode
    }

    fun toDataSource(): CloudStorageMediaSource.DataSource {
        val start = startTime ?: 0L
        var end = endTime ?: 0L

        // An end time that is missing or not after the start is replaced by start plus 30000; for
        // example, start 1000 and end 0 give end 31000. With millisecond times, this is 30
        // seconds.
        if (end <= start) {
            end = start + DEFAULT_EVENT_DURATION
        }
        return CloudStorageMediaSource.DataSource(start, end, storageId)
    }

    companion object {
        const val RECORD_MODE_CONTINUOUS = "CONTINUOUS"
        const val RECORD_MODE_INCIDENT = "INCIDENT"

        private const val DEFAULT_EVENT_DURATION = 30000L
    }
}
