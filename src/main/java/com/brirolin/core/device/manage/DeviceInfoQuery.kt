/*
 * Fetches device data from backend endpoints and hands each result to a callback as a Resp value.
 * The batch calls join device ids with commas and post them to a path. The HttpResponse then goes
 * to a parse helper, which turns a successful, parsable body into Resp.success with Gson-built
 * data and anything else into Resp.error. Each single-device call wraps a batch or list call in a
 * one-id request, then uses a handle helper to pick that device's entry out of the result. The
 * object keeps no fields, so calls share no state and need no order.
 */
package com.brirolin.core.device.manage

import androidx.core.util.Consumer

import com.google.gson.reflect.TypeToken
import com.brirolin.core.backend.service.request.Http
import com.brirolin.core.backend.service.request.HttpResponse
import com.brirolin.core.data.structure.Resp

object DeviceInfoQuery {
    /**
     * @param deviceNameFilter `String` ：  根据设备名字来筛选
     */
    fun requireBasic(
        offset: Int = 0,
        limit: Int = 10,
        deviceNameFilter: String? = "",
        consumer: Consumer<Resp<DeviceInfoPagination>>
    ) {
        // 此时代表该自定义 requireBasic() 请求多个设备的基础信息列表
        // 实际接口调用与请求 [This Device] 时是同一个方法
        queryDeviceList(offset, limit, deviceNameFilter, consumer = consumer)
    }

    /**
     * Looks up one device by id through the list endpoint, then reduces the page to that single
     * entry; the request uses the default offset 0, limit 10 and an empty name filter.
     */
    fun requireBasic(
        deviceId: String,
        consumer: Consumer<Resp<DeviceInfoBasic>>
    ) {
        queryDeviceList(deviceId = deviceId) {
            handleSingleBasic(consumer, it)
        }
    }

    fun requireOnlineStatus(
        deviceId: String,
        consumer: Consumer<Resp<DeviceOnlineStatus>>
    ) {
        // Reuses the batch call with a one-element list, so the joined parameter is just the id
        // with no comma, and handleSingleOnlineStatus picks the map entry keyed by that same id.
        requireOnlineStatus(listOf(deviceId)) {
            handleSingleOnlineStatus(deviceId, consumer, it)
        }
    }

    fun requireThumbnail(
        deviceId: String,
        consumer: Consumer<Resp<DeviceThumbnail>>
    ) {
        // Same one-id pattern as requireOnlineStatus, reducing the thumbnail map to the entry for
        // deviceId.
        requireThumbnail(listOf(deviceId)) {
            handleSingleThumbnail(deviceId, consumer, it)
        }
    }

    fun requireTimezone(
        deviceId: String,
        consumer: Consumer<Resp<DeviceTimezone>>
    ) {
        // Same one-id pattern, reducing the timezone map to the entry for deviceId.
        requireTimezone(listOf(deviceId)) {
            handleSingleTimezone(deviceId, consumer, it)
        }
    }

    /**
     * Queries many devices in one request; the consumer gets a map keyed by device id as the
     * server returns it. deviceList must not be empty, because the trailing-comma trim below needs
     * at least one character.
     */
    fun requireOnlineStatus(
        deviceList: List<String>,
        consumer: Consumer<Resp<Map<String, DeviceOnlineStatus>>>
    ) {
        val stringBuilder = StringBuilder()
        deviceList.forEach {
            stringBuilder.append(it)
            stringBuilder.append(",")
        }
        // Drops the trailing comma left by the loop, e.g. ["a", "b"] builds "a,b," and becomes
        // "a,b".
        val deviceIdPlural = stringBuilder.toString().substring(0, stringBuilder.toString().length - 1)
        Http.build()
            .path("v2/device/online")
            .param("device_id", deviceIdPlural)
            .post {
                parseOnlineStatusMap(consumer, it)
            }
    }

    /**
     * Thumbnail counterpart of the batch online-status call, with the same comma-joined device_id
     * parameter and the same non-empty list requirement.
     */
    fun requireThumbnail(
        deviceList: List<String>,
        consumer: Consumer<Resp<Map<String, DeviceThumbnail>>>
    ) {
        val stringBuilder = StringBuilder()
        deviceList.forEach {
            stringBuilder.append(it)
            stringBuilder.append(",")
        }
        val deviceIdPlural = stringBuilder.toString().substring(0, stringBuilder.toString().length - 1)
        Http.build()
            .path("v2/device/thumbnail")
            .param("device_id", deviceIdPlural)
            .post {
                parseThumbnailMap(consumer, it)
            }
    }

    /**
     * Timezone counterpart of the batch calls, with the same joining and trimming of ids.
     */
    fun requireTimezone(
        deviceList: List<String>,
        consumer: Consumer<Resp<Map<String, DeviceTimezone>>>
    ) {
        val stringBuilder = StringBuilder()
        deviceList.forEach {
            stringBuilder.append(it)
            stringBuilder.append(",")
        }
        val deviceIdPlural = stringBuilder.toString().substring(0, stringBuilder.toString().length - 1)
        Http.build()
            .path("v2/device/tz")
            .param("device_id", deviceIdPlural)
            .post {
                parseTimezoneMap(consumer, it)
            }
    }

    /**
     * The one caller of the list endpoint, shared by both requireBasic overloads; a null filter or
     * id is sent as an empty string rather than omitted.
     */
    private fun queryDeviceList(
        offset: Int = 0,
        limit: Int = 10,
        deviceNameFilter: String? = "",
        deviceId: String? = "",
        consumer: Consumer<Resp<DeviceInfoPagination>>
    ) {
        // The same deviceId value goes out under both uuid and device_id; for the multi-device
        // overload it stays the default empty string.
        Http.build()
            .path("v2/device/list")
            .param("uuid", deviceId ?: "")
            .param("device_id", deviceId ?: "")
            .param("name", deviceNameFilter ?: "")
            .param("offset", offset)
            .param("limit", limit)
            .post {
                parsePagination(consumer, it)
            }
    }

    /**
     * Reduces a page to one device. A successful page with exactly one entry passes that entry on;
     * a page with 0 or 2 items yields error -1. A failed page keeps its code and message, with 0
     * and an empty message replacing nulls.
     */
    private fun handleSingleBasic(consumer: Consumer<Resp<DeviceInfoBasic>>, resp: Resp<DeviceInfoPagination>) {
        if (resp.success) {
            // A null data or list makes this compare null with 1, which is false, so that case
            // also ends in the error branch.
            if (resp.data?.list?.size == 1) {
                resp.data?.list?.get(0)?.let { basic ->
                    consumer.accept(Resp.success(basic))
                }
            } else {
                // filtered for 0 or 2+, it should include only 1
                consumer.accept(Resp.error(-1, "data list size illegal"))
            }
        } else {
            consumer.accept(Resp.error(resp.code ?: 0, resp.message ?: ""))
        }
    }

    /**
     * If the map is missing or lacks deviceId, a successful response still becomes error -1;
     * otherwise only the requested device's status is forwarded, and any other keys are ignored.
     */
    private fun handleSingleOnlineStatus(deviceId: String, consumer: Consumer<Resp<DeviceOnlineStatus>>, resp: Resp<Map<String, DeviceOnlineStatus>>) {
        if (resp.success) {
            val onlineStatus = resp.data?.get(deviceId)
            onlineStatus?.let {
                consumer.accept(Resp.success(it))
            } ?: run {
                consumer.accept(Resp.error(-1, "data size illegal"))
            }
        } else {
            consumer.accept(Resp.error(resp.code ?: 0, resp.message ?: ""))
        }
    }

    /**
     * Same lookup as handleSingleOnlineStatus, applied to the thumbnail map.
     */
    private fun handleSingleThumbnail(deviceId: String, consumer: Consumer<Resp<DeviceThumbnail>>, resp: Resp<Map<String, DeviceThumbnail>>) {
        if (resp.success) {
            val thumbnail = resp.data?.get(deviceId)
            thumbnail?.let {
                consumer.accept(Resp.success(it))
            } ?: run {
                consumer.accept(Resp.error(-1, "data size illegal"))
            }
        } else {
            consumer.accept(Resp.error(resp.code ?: 0, resp.message ?: ""))
        }
    }

    /**
     * Same lookup as handleSingleOnlineStatus, applied to the timezone map.
     */
    private fun handleSingleTimezone(deviceId: String, consumer: Consumer<Resp<DeviceTimezone>>, resp: Resp<Map<String, DeviceTimezone>>) {
        if (resp.success) {
            val timezone = resp.data?.get(deviceId)
            timezone?.let {
                consumer.accept(Resp.success(it))
            } ?: run {
                consumer.accept(Resp.error(-1, "data size illegal"))
            }
        } else {
            consumer.accept(Resp.error(resp.code ?: 0, resp.message ?: ""))
        }
    }

    /**
     * Converts the list endpoint's raw response. A successful response whose body parses gives
     * Resp.success, a body that parses to null gives error -1, and a failed response forwards its
     * code and message with nulls replaced.
     */
    private fun parsePagination(
        consumer: Consumer<Resp<DeviceInfoPagination>>,
        httpResp: HttpResponse
    ) {
        if (httpResp.isSuccess) {
            // A plain class literal suffices here because DeviceInfoPagination itself has no type
            // parameters; its inner list element type comes from the declared field.
            httpResp.parse(DeviceInfoPagination::class.java)?.let {
                consumer.accept(Resp.success(it))
            } ?: run {
                consumer.accept(Resp.error(-1, "failed to parse resp"))
            }
        } else {
            consumer.accept(Resp.error(httpResp.code ?: 0, httpResp.message ?: ""))
        }
    }

    private fun parseOnlineStatusMap(
        consumer: Consumer<Resp<Map<String, DeviceOnlineStatus>>>,
        httpResp: HttpResponse
    ) {
        if (httpResp.isSuccess) {
            // An anonymous TypeToken subclass keeps the Map<String, DeviceOnlineStatus> type
            // arguments at runtime, which a class literal cannot carry, so Gson builds values of
            // the right element type.
            val type = object : TypeToken<Map<String, DeviceOnlineStatus>>() {}.type
            httpResp.parse<Map<String, DeviceOnlineStatus>>(type)?.let {
                consumer.accept(Resp.success(it))
            } ?: run {
                consumer.accept(Resp.error(-1, "failed to parse resp"))
            }
        } else {
            consumer.accept(Resp.error(httpResp.code ?: 0, httpResp.message ?: ""))
        }
    }

    /**
     * Same flow as parseOnlineStatusMap, with a TypeToken for the thumbnail map.
     */
    private fun parseThumbnailMap(
        consumer: Consumer<Resp<Map<String, DeviceThumbnail>>>,
        httpResp: HttpResponse
    ) {
        if (httpResp.isSuccess) {
            val type = object : TypeToken<Map<String, DeviceThumbnail>>() {}.type
            httpResp.parse<Map<String, DeviceThumbnail>>(type)?.let {
                consumer.accept(Resp.success(it))
            } ?: run {
                consumer.accept(Resp.error(-1, "failed to parse resp"))
            }
        } else {
            consumer.accept(Resp.error(httpResp.code ?: 0, httpResp.message ?: ""))
        }
    }

    /**
     * Same flow as parseOnlineStatusMap, with a TypeToken for the timezone map.
     */
    private fun parseTimezoneMap(
        consumer: Consumer<Resp<Map<String, DeviceTimezone>>>,
        httpResp: HttpResponse
    ) {
        if (httpResp.isSuccess) {
            val type = object : TypeToken<Map<String, DeviceTimezone>>() {}.type
            httpResp.parse<Map<String, DeviceTimezone>>(type)?.let {
                consumer.accept(Resp.success(it))
            } ?: run {
                consumer.accept(Resp.error(-1, "failed to parse resp"))
            }
        } else {
            consumer.accept(Resp.error(httpResp.code ?: 0, httpResp.message ?: ""))
        }
    }
}
