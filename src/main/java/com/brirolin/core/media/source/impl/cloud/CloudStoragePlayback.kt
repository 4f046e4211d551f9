/*
 * Fetches a device's cloud recordings for one date and hands the outcome to a Consumer as a Resp.
 * The GET response is checked for success and for an empty JSON array. It is then parsed into a
 * CloudRecordCollection, and the record times are scaled from seconds to milliseconds in place
 * before the events list is delivered.
 */
package com.brirolin.core.media.source.impl.cloud

import androidx.core.util.Consumer
import com.google.gson.JsonArray
import com.brirolin.core.backend.service.request.Http
import com.brirolin.core.backend.service.request.HttpResponse
import com.brirolin.core.data.structure.Resp

class CloudStoragePlayback(private val deviceId: String) {

    fun query(
        date: String,
        consumer: Consumer<Resp<List<CloudRecord>>>
    ) {
        Http.build()
            .path("v2/cloud/video/$deviceId/$date")
            .get({
                handleQueryResponse(consumer, it)
            })
    }

    companion object {
        const val TAG = "CloudStoragePlayback_"

        const val ERROR_NO_RECORD = -100

        private fun handleQueryResponse(
            consumer: Consumer<Resp<List<CloudRecord>>>,
            response: HttpResponse
        ) {
            if (response.isSuccess) {
                val data = response.data
                // Only an empty array is rejected with ERROR_NO_RECORD; data that is not an array
                // goes straight to parsing.
                if (data is JsonArray) {
                    if (data.size() <= 0) {
                        consumer.accept(Resp.error(ERROR_NO_RECORD, "no data today"))
                        return
                    }
                }
                val collection = response.parse(CloudRecordCollection::class.java)
                if (collection == null) {
                    consumer.accept(Resp.error(-1, "error while parse"))
                } else {
                    // server times are in seconds, convert to milliseconds
                    collection.events?.forEach {
                        it.startTime?.let { time ->
                            it.startTime = time * 1000
                        }
                        it.endTime?.let { time ->
                            it.endTime = time * 1000
                        }
                    }
                    // The events list may be null, and it is still wrapped in a success response.
                    consumer.accept(Resp.success(collection.events))
                }
            } else {
                // A missing code becomes -1 and a missing message becomes an empty string.
                consumer.accept(Resp.error(
                    response.code ?: -1,
                    response.message ?: ""
                ))
            }
        }
    }
}
