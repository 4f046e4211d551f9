/*
 * Reports app exceptions to a remote log endpoint as the BizLogWrapper logger. uploadLogE and
 * uploadLogN turn a non-empty name and detail into a title, detail and level map, tagged FATAL or
 * NORMAL, and hand it to uploadLog. uploadLog adds fixed source, module, path and timestamp
 * fields, then posts the map. A failed response is only written to the local log and is never
 * retried.
 */
package com.brirolin.core.trouble.shooting.logging

import android.text.TextUtils
import com.brirolin.core.backend.service.api.CoreApiUrl
import com.brirolin.core.backend.service.request.Http
import com.brirolin.core.backend.service.request.HttpResponse
import com.tg.app.util.BizLogWrapper
import com.tg.appcommon.android.TGLog
import java.text.SimpleDateFormat
import java.util.Date

internal object LiveTimeLogging: BizLogWrapper.BizLogger {

    /**
     * SimpleDateFormat keeps mutable state, so every caller formats through this one instance
     * while holding its lock.
     */
    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")

    override fun uploadLog(param: HashMap<String, String>?) {
        val host = CoreApiUrl.TG_UPLOAD_LOG
        // With no configured host the report is dropped, leaving only a local log line.
        if (TextUtils.isEmpty(host)) {
            TGLog.i("LiveTimeLogging_", "[uploadLog] empty host")
            return
        }
        // The caller's map is filled in place; a null map sends nothing.
        param?.let { p ->
            p["source"] = "android"
            p["function_module"] = "APP端"
            p["path"] = "Camera/command"
            p["base_logging_time"] = synchronized(timeFormat) { timeFormat.format(Date()) }
            Http.build()
                .host(host)
                .path("/open/exception_report")
                .params(p)
                .post { logResponseError(it) }
        }
    }

    override fun uploadLogE(name: String?, detail: String?) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(detail)) {
            return
        }
        val p = HashMap<String, String>()
        p["title"] = name!!
        p["detail"] = detail!!
        p["level"] = "FATAL"

        uploadLog(p)
    }

    override fun uploadLogN(name: String?, detail: String?) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(detail)) {
            return
        }
        val p = HashMap<String, String>()
        p["title"] = name!!
        p["detail"] = detail!!
        p["level"] = "NORMAL"

        uploadLog(p)
    }

    private fun logResponseError(httpResponse: HttpResponse) {
        if (!httpResponse.isSuccess) {
            TGLog.i(
                "LiveTimeLogging_",
                "[uploadLog][onResponse][Error] ${httpResponse.code} ${httpResponse.message}"
            )
        }
    }

}
