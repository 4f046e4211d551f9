/*
 * Looks up a device's current firmware and any newer version, and drives a firmware upgrade by
 * polling until the device reports the target version. Each lookup first runs a paged device
 * query, which stores the numeric id that the version_list and version_update requests need. An
 * upgrade runs in a fixed order: query the id, request the update, then poll every 10 s. A
 * main-thread timeout handler ends a run after timeout ms, which is 180000 ms by default, so a run
 * gets roughly 18 polls before it fails. A shared canceled flag lets destroy, the timeout or a
 * finished upgrade stop callbacks that are still in flight.
 */
package com.brirolin.core.device.manage.version

import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import androidx.core.util.Consumer
import com.google.gson.JsonObject
import com.brirolin.core.backend.service.request.Http
import com.brirolin.core.backend.service.response.RxResponse
import com.brirolin.core.data.structure.Resp
import com.brirolin.core.data.structure.Ret
import com.brirolin.module.camera.query.DeviceCoreQuery
import com.tg.appcommon.android.TGLog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * 刷机
 */
class DeviceFirmware(private val deviceId: String) {

    private companion object {
        private const val LOG_TAG = "DeviceFirmwareUpgrade_"
    }

    /**
     * 固件升级最大耗时，超时自动退出轮询
     */
    var timeout = 3 * 60 * 1000L

    /**
     * Both handlers post to the main looper, so the delayed tasks read and write the shared fields
     * on the main thread. Keeping the timers on separate handlers lets destroy clear each of them
     * completely.
     */
    private val pollingHandler = Handler(Looper.getMainLooper())
    private val timeoutHandler = Handler(Looper.getMainLooper())

    /**
     * 是否取消轮询
     */
    private var canceled = true

    /**
     * Set by requireUpgrade and compared with the polled current version. It is reset to an empty
     * string after a successful upgrade.
     */
    private var targetVersion = ""

    /**
     * Overwritten on every successful old-API query. It stays 0 when the device entry has no "id"
     * field.
     */
    private var deviceIdInLong = 0

    /**
     * 销毁
     */
    fun destroy() {
        // Setting the flag first makes any response still in flight return early when it arrives.
        canceled = true
        pollingHandler.removeCallbacksAndMessages(null)
        timeoutHandler.removeCallbacksAndMessages(null)
    }

    /**
     * 刷机
     */
    fun performUpgrade(firmwareVersion: FirmwareVersion, callback: Consumer<Ret>) {
        // Clears the timers left by a previous run before the new run starts, so only one timeout
        // and one poll chain are ever pending.
        destroy()
        canceled = false
        // The timeout reports the failure itself. After this point, later responses see canceled
        // set and are ignored.
        timeoutHandler.postDelayed({
            destroy()
            callback.accept(Ret.error(-1, "upgrade timeout"))
        }, timeout)
        queryVersionWithOldApi { resp ->
            // The timeout or destroy may have ended this run while the query was in flight.
            if (canceled) return@queryVersionWithOldApi
            // A zero id means the device entry had no "id" field. In that case the update request
            // cannot name the device, so the run fails here.
            if (resp.success && deviceIdInLong != 0) {
                requireUpgrade(firmwareVersion, callback)
            } else {
                destroy()
                callback.accept(Ret.error(-1, "failed to query id"))
            }
        }
    }

    /**
     * If any later step fails or returns nothing usable, the consumer still receives the old-API
     * response, which carries only the current version and a null available version.
     */
    fun queryVersion(consumer: Consumer<Resp<FirmwareVersion>>) {
        TGLog.i(LOG_TAG, "[queryVersion] deviceId = $deviceId")
        queryVersionWithOldApi { resp ->
            if (resp.success) {
                // The version_list request needs the numeric id that was just stored by
                // queryVersionWithOldApi, so it can only run after that query succeeds.
                Http.create()
                    .path("version/version_list")
                    .param("device_id", deviceIdInLong.toString())
                    .post { response ->
                        if (response.isSuccess) {
                            // The response is parsed with the old-API field names and then copied
                            // into AvailableVersion. An empty or missing version counts as no
                            // upgrade.
                            val available = response.parse(AvailableVersionOldApi::class.java)
                            val availableVersion = if (available == null) {
                                consumer.accept(resp)
                                return@post
                            } else if (!TextUtils.isEmpty(available.version)) {
                                AvailableVersion(
                                    available.version,
                                    available.downloadUrl,
                                    available.fileSize,
                                    available.md5,
                                    available.upgradeDesc
                                )
                            } else {
                                consumer.accept(resp)
                                return@post
                            }

                            // The current version still comes from the device query, because the
                            // version_list response only describes the available version.
                            val currentVersion = resp.data?.current
                            consumer.accept(
                                Resp.success(
                                    FirmwareVersion(
                                        currentVersion,
                                        availableVersion
                                    )
                                )
                            )
                        } else {
                            consumer.accept(resp)
                        }
                    }
            } else {
                consumer.accept(resp)
            }
        }
    }

    private fun queryVersionWithOldApi(consumer: Consumer<Resp<FirmwareVersion>>) {
        TGLog.i(LOG_TAG, "[queryVersionWithOldApi] ...")
        // Asks for page 1 with a page size of 1 and filters by deviceId, so a valid answer holds
        // exactly one device entry. Results are observed on the main thread.
        DeviceCoreQuery.queryDevicePagination(1, 1, "", deviceId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { response: RxResponse<JsonObject> ->
                    if (response.isSuccess) {
                        response.content?.let {
                            val jsonArr = if (it.has("list")) {
                                it["list"].asJsonArray
                            } else {
                                null
                            }
                            // A list that is missing, or that holds zero or several entries, is
                            // reported as an error.
                            if (jsonArr?.size() == 1) {
                                jsonArr.get(0)?.asJsonObject?.let { json ->
                                    deviceIdInLong = if (json.has("id")) json["id"].asInt else 0
                                    val firmwareId =
                                        if (json.has("firmware_id")) json["firmware_id"].asString else ""
                                    val currentVersion =
                                        if (json.has("current_version")) json["current_version"].asString else ""
                                    // The available version is left null here, because this query
                                    // only reports what the device currently runs.
                                    val firmwareVersion = FirmwareVersion(
                                        CurrentVersion(firmwareId, currentVersion),
                                        null
                                    )
                                    TGLog.i(LOG_TAG, "[queryVersionWithOldApi] resp = $firmwareVersion")
                                    consumer.accept(Resp.success(firmwareVersion))
                                }
                            } else {
                                consumer.accept(Resp.error(-1, "json arr not legal"))
                            }
                        } ?: run {
                            consumer.accept(Resp.error(-1, "no resp"))
                        }
                    } else {
                        TGLog.i(
                            LOG_TAG,
                            "[queryVersionWithOldApi] error ${response.errorCode}, ${response.errorMsg}"
                        )
                        // A null error message is replaced with an empty string.
                        consumer.accept(Resp.error(response.errorCode, response.errorMsg ?: ""))
                    }
                },
                { e ->
                    consumer.accept(
                        Resp.error(
                            -1,
                            "Local Error : " + e.message
                        )
                    )
                }
            )
    }

    /**
     * firmwareVersion must carry a non-null available version. Its version string becomes the
     * target that polling waits for.
     */
    private fun requireUpgrade(firmwareVersion: FirmwareVersion, callback: Consumer<Ret>) {
        val available = firmwareVersion.available
        if (available != null) {
            targetVersion = available.version ?: ""
            TGLog.i(LOG_TAG, "[requireUpgrade] available = $available")
            TGLog.i(LOG_TAG, "[requireUpgrade] deviceId = $deviceId")
            TGLog.i(LOG_TAG, "[requireUpgrade] deviceIdInLong = $deviceIdInLong")
            TGLog.i(LOG_TAG, "[requireUpgrade] targetVersion = $targetVersion")
            Http.create()
                .path("version/version_update")
                .param("device_id", deviceIdInLong)
                .param("version_no", available.version ?: "")
                .post { response ->
                    TGLog.i(LOG_TAG, "[requireUpgrade] response = $response")
                    // The timeout or destroy may have ended the run while this request was in
                    // flight.
                    if (canceled) return@post
                    if (response.isSuccess) {
                        TGLog.i(LOG_TAG, "[requireUpgrade] success: start polling ...")
                        schedulePolling(callback)
                    } else {
                        destroy()
                        TGLog.i(
                            LOG_TAG,
                            "[requireUpgrade] error: ${response.code}, ${response.message}"
                        )
                        callback.accept(
                            Ret.error(
                                response.code ?: -1,
                                response.message ?: "failed, no detail from backend"
                            )
                        )
                    }
                }
        } else {
            destroy()
            TGLog.i(LOG_TAG, "[requireUpgrade] error: no upgrade available")
            callback.accept(Ret.error(-1, "no upgrade available"))
        }
    }

    private fun schedulePolling(callback: Consumer<Ret>) {
        TGLog.i(LOG_TAG, "[polling] perform in 10000 ms")
        // Removes any poll that is already queued, so repeated calls never stack up parallel poll
        // chains.
        pollingHandler.removeCallbacksAndMessages(null)
        pollingHandler.postDelayed({
            if (canceled) {
                TGLog.i(LOG_TAG, "[polling] been canceled.")
                return@postDelayed
            }
            queryVersionWithOldApi { resp: Resp<FirmwareVersion> ->
                if (canceled) {
                    TGLog.i(LOG_TAG, "[polling][onResponse] ignore")
                    return@queryVersionWithOldApi
                }
                TGLog.i(LOG_TAG, "[polling][onResponse] $resp")
                // Only a successful response whose current version equals targetVersion ends the
                // polling. An error response or a different version schedules another poll 10 s
                // later, until the timeout ends the run.
                var finished = false
                if (resp.success) {
                    resp.data?.let { data ->
                        data.current?.let { current ->
                            current.version?.let { version ->
                                if (version == targetVersion) {
                                    TGLog.i(LOG_TAG, "[polling][onResponse] SUCCESS")
                                    // destroy runs before the callback, so the pending timeout can
                                    // no longer report a failure after this success.
                                    destroy()
                                    targetVersion = ""
                                    callback.accept(Ret.success())
                                    finished = true
                                }
                            }
                        }
                    }
                }
                if (!finished) {
                    TGLog.i(LOG_TAG, "[polling][onResponse] retry later.")
                    schedulePolling(callback)
                }
            }
        }, 10000L)
    }
}
