/*
 * Wraps the cloud message endpoints for date and id queries, id and time-range deletion, push
 * switch read and write, and category lookup. Each public method builds a request with Http, and
 * the request's callback sends the HttpResponse to a private handler. That handler turns it into a
 * Resp or Ret and passes it to the caller's Consumer. Single-device overloads wrap the id in a
 * list and delegate to the list overload, which joins the ids with commas. Times arrive from the
 * server in seconds and are turned into milliseconds, while deletion by range turns milliseconds
 * into seconds before sending. The object keeps no state between calls.
 */
package com.brirolin.core.cloud.message

import androidx.core.util.Consumer
import com.google.gson.Gson
import com.google.gson.JsonNull
import com.brirolin.core.backend.service.request.Http
import com.brirolin.core.backend.service.request.HttpResponse
import com.brirolin.core.data.structure.Resp
import com.brirolin.core.data.structure.Ret

object CloudMessage {

    /**
     * Wraps deviceId in a one-element list and delegates to the list overload, passing the same
     * defaults of offset 0 and limit 30.
     */
    fun queryMessageByDate(
        deviceId: String,
        date: String,
        categoryLabels: List<String>? = null,
        offset: Int = 0,
        limit: Int = 30,
        consumer: Consumer<Resp<MessageByPagination>>
    ) {
        queryMessageByDate(
            arrayListOf(deviceId),
            date,
            categoryLabels,
            offset,
            limit,
            consumer
        )
    }

    fun queryMessageByDate(
        deviceIds: List<String?>,
        date: String,
        categoryLabels: List<String>? = null,
        offset: Int = 0,
        limit: Int = 30,
        consumer: Consumer<Resp<MessageByPagination>>
    ) {
        // An empty deviceIds list skips the join and sends device_id as an empty string.
        var deviceIdsStr = ""
        if (deviceIds.isNotEmpty()) {
            val builder = StringBuilder()
            for (id in deviceIds) {
                builder.append(id).append(",")
            }
            deviceIdsStr = builder.toString()
            // Each id is followed by a comma, so ["a","b"] builds "a,b,"; cutting the last
            // character gives "a,b".
            deviceIdsStr = deviceIdsStr.substring(0, builder.toString().length - 1)
        }
        // The handler runs inside the post callback, so consumer gets its result only when the
        // response arrives.
        Http.build()
            .param("device_id", deviceIdsStr)
            .param("date", date)
            .param("offset", offset)
            .param("tag", categoryLabels)
            .param("limit", limit)
            .path("v2/cloud/event")
            .post {
                handleQueryMessageByDateResponse(consumer, it)
            }
    }

    /**
     * The id is placed directly into the path, and the handler scales its times to milliseconds.
     */
    fun queryMessageById(
        messageId: String,
        consumer: Consumer<Resp<Message>>
    ) {
        Http.build()
            .path("v2/cloud/event/$messageId")
            .get {
                handleQueryMessageByIdResponse(consumer, it)
            }
    }

    /**
     * Delegates with a one-element list, so the server always receives the id as a list.
     */
    fun deleteMessageById(
        messageId: String, consumer: Consumer<Ret>
    ) {
        deleteMessageById(listOf(messageId), consumer)
    }

    fun deleteMessageById(
        messageIds: List<String?>,
        consumer: Consumer<Ret>
    ) {
        // Null ids are dropped by filterNotNull, and the rest go as a list rather than a
        // comma-joined string like device_id.
        Http.build()
            .path("v2/cloud/event/delete-by-id")
            .param("id", messageIds.filterNotNull())
            .post {
                handleDeleteByIdResponse(consumer, it)
            }
    }

    /**
     * Both times default to 0 and are given in milliseconds.
     */
    fun deleteMessageByRange(
        deviceId: String,
        startTimeMs: Long = 0,
        endTimeMs: Long = 0,
        consumer: Consumer<Ret>
    ) {
        deleteMessageByRange(listOf(deviceId), startTimeMs, endTimeMs, consumer)
    }

    /**
     * Ids are comma-joined the same way as in queryMessageByDate.
     */
    fun deleteMessageByRange(deviceIds: List<String?>, startTimeMs: Long = 0, endTimeMs: Long = 0, consumer: Consumer<Ret>) {
        var deviceIdsStr = ""
        if (deviceIds.isNotEmpty()) {
            val builder = StringBuilder()
            for (id in deviceIds) {
                builder.append(id).append(",")
            }
            deviceIdsStr = builder.toString()
            deviceIdsStr = deviceIdsStr.substring(0, builder.toString().length - 1)
        }
        // Times are divided by 1000 with integer division, so 1999 ms becomes 1 s and any
        // sub-second part is lost.
        Http.build()
            .path("v2/cloud/event/delete-by-range")
            .param("device_id", deviceIdsStr)
            .param("start_time", startTimeMs / 1000)
            .param("end_time", endTimeMs / 1000)
            .post {
                handleDeleteByRangeResponse(consumer, it)
            }
    }

    fun queryPushingSwitch(
        deviceId: String,
        consumer: Consumer<Resp<RemotePushConfigure>>
    ) {
        Http.build()
            .path("v2/cloud/switcher/$deviceId")
            .get {
                handleQueryPushingSwitchResponse(consumer, it)
            }
    }

    fun updatePushingSwitch(
        deviceId: String,
        configure: LocalPushConfigure,
        consumer: Consumer<Ret>
    ) {
        // Gson writes the fields under their SerializedName keys, such as global_status and tag,
        // and the resulting JSON string is passed as the body.
        val body = Gson().toJson(configure)
        Http.build().path("v2/cloud/switcher/$deviceId")
            .params(body)
            .post {
                handleUpdatePushingSwitchResponse(consumer, it)
            }
    }

    fun queryMessageCategory(
        consumer: Consumer<Resp<List<MessageCategory>>>
    ) {
        // An empty list leads to an empty device_id string in the list overload.
        queryMessageCategory(ArrayList(), consumer)
    }

    fun queryMessageCategory(
        deviceId: String,
        consumer: Consumer<Resp<List<MessageCategory>>>
    ) {
        queryMessageCategory(listOf(deviceId), consumer)
    }

    fun queryMessageCategory(
        deviceIds: List<String?>, consumer: Consumer<Resp<List<MessageCategory>>>
    ) {
        // Ids are joined as "a,b" by the same trailing-comma trim as the other list methods.
        var deviceIdsStr = ""
        if (deviceIds.isNotEmpty()) {
            val builder = StringBuilder()
            for (id in deviceIds) {
                builder.append(id).append(",")
            }
            deviceIdsStr = builder.toString()
            deviceIdsStr = deviceIdsStr.substring(0, builder.toString().length - 1)
        }
        Http.build()
            .path("v2/cloud/filter")
            .param("device_id", deviceIdsStr)
            .post {
                handleQueryMessageCategoryResponse(consumer, it)
            }
    }

    /**
     * A successful response whose data is JsonNull or null yields a success with
     * MessageByPagination(0, null) instead of a parse attempt.
     */
    private fun handleQueryMessageByDateResponse(
        consumer: Consumer<Resp<MessageByPagination>>,
        response: HttpResponse
    ) {
        if (response.isSuccess) {
            if (response.data is JsonNull) {
                consumer.accept(Resp.success(MessageByPagination(0, null)))
                return
            }
            if (response.data == null) {
                consumer.accept(Resp.success(MessageByPagination(0, null)))
            } else {
                val result = response.parse(
                    MessageByPagination::class.java
                )
                // A null parse result on a successful response is reported as code -1 with message
                // "error while parse".
                if (result == null) {
                    consumer.accept(Resp.error(-1, "error while parse"))
                    return
                }
                // server times are in seconds, convert to milliseconds
                result.messages?.forEach { item ->
                    item.startTime?.let {
                        // The property is a mutable var, so it is re-read with !! inside the let;
                        // a value of 1700 becomes 1700000, and null times are left unchanged.
                        item.startTime = item.startTime!! * 1000
                    }
                    item.endTime?.let {
                        item.endTime = item.endTime!! * 1000
                    }
                }
                consumer.accept(Resp.success(result))
            }
        } else {
            // On failure a missing code falls back to -1 and a missing message falls back to an
            // empty string.
            consumer.accept(
                Resp.error(
                    response.code ?: -1,
                    response.message ?: ""
                )
            )
        }
    }

    /**
     * Unlike the by-date handler, this one does no JsonNull or null check on data before parsing,
     * and a null parse result is sent as error -1.
     */
    private fun handleQueryMessageByIdResponse(
        consumer: Consumer<Resp<Message>>,
        response: HttpResponse
    ) {
        if (response.isSuccess) {
            val result = response.parse(
                Message::class.java
            )
            if (result == null) {
                consumer.accept(Resp.error(-1, "error while parse"))
            } else {
                result.startTime?.let {
                    // startTime and endTime are turned from seconds into milliseconds, so 60 becomes
                    // 60000, as in the by-date path.
                    result.startTime = it * 1000
                }
                result.endTime?.let {
                    result.endTime = it * 1000
                }
                consumer.accept(Resp.success(result))
            }
        } else {
            consumer.accept(
                Resp.error(
                    response.code ?: -1,
                    response.message ?: ""
                )
            )
        }
    }

    /**
     * Only isSuccess is checked and the response body is ignored; the range and switch-update
     * handlers below follow the same shape.
     */
    private fun handleDeleteByIdResponse(
        consumer: Consumer<Ret>,
        response: HttpResponse
    ) {
        if (response.isSuccess) {
            consumer.accept(Ret.success())
        } else {
            consumer.accept(
                Ret.error(
                    response.code ?: -1,
                    response.message ?: ""
                )
            )
        }
    }

    /**
     * Mirrors handleDeleteByIdResponse: success yields Ret.success(), and failure yields the code
     * or -1 with the message or "".
     */
    private fun handleDeleteByRangeResponse(
        consumer: Consumer<Ret>,
        response: HttpResponse
    ) {
        if (response.isSuccess) {
            consumer.accept(Ret.success())
        } else {
            consumer.accept(
                Ret.error(
                    response.code ?: -1,
                    response.message ?: ""
                )
            )
        }
    }

    /**
     * The parsed RemotePushConfigure is passed on unchanged, with no time conversion.
     */
    private fun handleQueryPushingSwitchResponse(
        consumer: Consumer<Resp<RemotePushConfigure>>,
        response: HttpResponse
    ) {
        if (response.isSuccess) {
            val result = response.parse(
                RemotePushConfigure::class.java
            )
            if (result == null) {
                consumer.accept(Resp.error(-1, "error while parse"))
            } else {
                consumer.accept(Resp.success(result))
            }
        } else {
            consumer.accept(
                Resp.error(
                    response.code ?: -1,
                    response.message ?: ""
                )
            )
        }
    }

    /**
     * Gives the same Ret mapping as the delete handlers and does not read the body.
     */
    private fun handleUpdatePushingSwitchResponse(
        consumer: Consumer<Ret>,
        response: HttpResponse
    ) {
        if (response.isSuccess) {
            consumer.accept(Ret.success())
        } else {
            consumer.accept(
                Ret.error(
                    response.code ?: -1,
                    response.message ?: ""
                )
            )
        }
    }

    /**
     * JsonNull or null data yields an empty list, and otherwise the wrapper MessageCategoryByResp
     * is parsed and only its categories are passed on.
     */
    private fun handleQueryMessageCategoryResponse(
        consumer: Consumer<Resp<List<MessageCategory>>>,
        response: HttpResponse
    ) {
        if (response.isSuccess) {
            if (response.data is JsonNull) {
                consumer.accept(Resp.success(ArrayList()))
                return
            }
            if (response.data == null) {
                consumer.accept(Resp.success(ArrayList()))
            } else {
                val result = response.parse(
                    MessageCategoryByResp::class.java
                )
                if (result == null) {
                    consumer.accept(Resp.error(-1, "error while parse"))
                } else {
                    consumer.accept(Resp.success(result.categories))
                }
            }
        } else {
            consumer.accept(
                Resp.error(
                    response.code ?: -1,
                    response.message ?: ""
                )
            )
        }
    }

}
