/*
 * Fetches devices from the backend's device list endpoint, either as a page filtered by name or as
 * a single device matched by uuid. queryPage and both querySingle overloads post through the Http
 * builder, parse the body into CoreDevicePaginationResp on the io scheduler and deliver on the
 * main thread. The callback overload turns every outcome into a Resp for its Consumer.
 * queryDevicePagination instead waits until subscription, calls CoreBackendService and forwards
 * the results to the emitter through RxResponseTransform.
 */
package com.brirolin.module.camera.query

import android.text.TextUtils
import androidx.core.util.Consumer
import com.google.gson.JsonObject
import com.brirolin.core.backend.service.api.CoreBackendService
import com.brirolin.core.backend.service.request.Http
import com.brirolin.core.backend.service.request.HttpResponse
import com.brirolin.core.backend.service.response.RxResponse
import com.brirolin.core.backend.service.response.RxResponseTransform
import com.brirolin.core.data.structure.Device
import com.brirolin.core.data.structure.Resp
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

@Deprecated(message = "")
object DeviceCoreQuery {
    @Deprecated(message = "")
    fun queryDevicePagination(
        pageIndex: Int = 1,
        pageLimit: Int = 100,
        deviceNameFilter: String? = null,
        deviceUuid: String? = null,
    ): Observable<RxResponse<JsonObject>> {
        // Nothing is sent until subscription, and each subscriber triggers its own request; no
        // schedulers are applied here.
        return Observable.create { emitter ->
            return@create requestDevicePage(pageIndex, pageLimit, deviceNameFilter, deviceUuid, emitter)
        }
    }

    @Deprecated(message = "")
    fun queryPage(
        pageIndex: Int = 1,
        pageLimit: Int = 100,
        deviceNameFilter: String? = ""
    ): Observable<List<Device>> {
        // A null filter becomes an empty string and uuid is always sent empty; map sits before
        // observeOn, so parsing runs on the io thread.
        return Http.create()
            .path("/app/v1/device/list")
            .param("page", pageIndex)
            .param("limit", pageLimit)
            .param("name_filter", deviceNameFilter ?: "")
            .param("uuid", "")
            .post()
            .map { parseDeviceList(it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Never returns null: an unsuccessful response, a null parse result or a null devices field
     * all yield an empty list.
     */
    private fun parseDeviceList(response: HttpResponse): List<Device> {
        val deviceList = ArrayList<Device>()
        if (response.isSuccess) {
            val page = response.parse<CoreDevicePaginationResp>(CoreDevicePaginationResp::class.java)
            page?.let {
                deviceList.addAll(page.devices ?: emptyList())
            }
        }
        return deviceList
    }

    @Deprecated(message = "")
    fun querySingle(uuid: String, consumer: Consumer<Resp<Device>>) {
        Http.create()
            .path("/app/v1/device/list")
            .param("page", 1)
            .param("limit", 100)
            .param("name_filter", "")
            .param("uuid", uuid)
            .post()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    handleSingleDeviceResponse(consumer, it)
                },
                {
                    emitErrorResp(consumer, it)
                },
            )
    }

    private fun handleSingleDeviceResponse(
        consumer: Consumer<Resp<Device>>,
        response: HttpResponse,
    ) {
        if (response.isSuccess) {
            val page =
                response.parse<CoreDevicePaginationResp>(CoreDevicePaginationResp::class.java)
            val device =
                page?.let {
                    // Exactly one match is required: with limit 100, a page of 0 devices or of,
                    // say, 2 devices gives null, and the consumer then receives error -1 "failed
                    // to parse resp".
                    if (page.devices?.size == 1) {
                        page.devices?.get(0)
                    } else {
                        null
                    }
                }
            // accept returns Unit, so the elvis branch runs only when no device was picked.
            device?.let {
                consumer.accept(
                    Resp.success(
                        device,
                    ),
                )
            } ?: consumer.accept(Resp.error(-1, "failed to parse resp"))
        } else {
            // Keeps the backend's code and message, using -1 and an empty string when either is
            // null.
            consumer.accept(
                Resp.error(
                    response.code ?: -1,
                    response.message ?: "",
                ),
            )
        }
    }

    private fun emitErrorResp(
        consumer: Consumer<Resp<Device>>,
        e: Throwable,
    ) {
        consumer.accept(Resp.error(-1, e.message ?: ""))
    }

    @Deprecated(message = "")
    fun querySingle(uuid: String): Observable<Device?> {
        return Http.create()
            .path("/app/v1/device/list")
            .param("page", 1)
            .param("limit", 100)
            .param("name_filter", "")
            .param("uuid", uuid)
            .post()
            .map { parseSingleDevice(it) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Uses the same rule as the callback overload: null unless the response succeeded and its page
     * contains exactly one device.
     */
    private fun parseSingleDevice(response: HttpResponse): Device? {
        var singleDevice: Device? = null
        if (response.isSuccess) {
            val page = response.parse<CoreDevicePaginationResp>(CoreDevicePaginationResp::class.java)
            singleDevice =
                page?.let {
                    if (page.devices?.size == 1) {
                        page.devices?.get(0)
                    } else {
                        null
                    }
                }
        }
        return singleDevice
    }

    private fun requestDevicePage(
        pageIndex: Int,
        pageLimit: Int,
        deviceNameFilter: String?,
        deviceUuid: String?,
        emitter: ObservableEmitter<RxResponse<JsonObject>>,
    ) {
        // Skips building the request if the subscriber was disposed before the create block ran.
        if (emitter.isDisposed) {
            return
        }
        val map: HashMap<String, String> = HashMap()
        map["page"] = pageIndex.toString()
        map["limit"] = pageLimit.toString()
        // isEmpty covers both null and "", so the !! cannot throw; empty filters are left out of
        // the map, whereas queryPage sends them as empty values.
        if (!TextUtils.isEmpty(deviceNameFilter)) {
            map["name_filter"] = deviceNameFilter!!
        }
        if (!TextUtils.isEmpty(deviceUuid)) {
            map["uuid"] = deviceUuid!!
        }
        val observable = CoreBackendService.api().getDeviceBasicList(map)
        // RxResponseTransform receives the service's responses through the emitter; the
        // subscription itself is not kept.
        observable.subscribe(RxResponseTransform(emitter))
    }
}
