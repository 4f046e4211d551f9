/*
 * Flushes the local XLog files, zips them and uploads the zip to Alibaba Cloud OSS, then reports a
 * Resp to the caller's Consumer. upload applies a two-minute rate limit, and the work then moves
 * across threads. A pool thread flushes, the main handler waits 5 s, the token request runs, and a
 * pool thread exports and uploads. Each result is posted back through postResult. The shared
 * preference last_upload_time links upload's check to uploadInternal's success path.
 */
package com.brirolin.core.trouble.shooting.logging

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.util.Consumer
import com.alibaba.sdk.android.oss.OSSClient
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider
import com.alibaba.sdk.android.oss.model.PutObjectRequest
import com.brirolin.base.toolkit.GlobalApplicationContext
import com.brirolin.base.toolkit.TGThreadPool
import com.brirolin.core.backend.service.request.Http
import com.brirolin.core.backend.service.request.HttpResponse
import com.brirolin.core.data.structure.Resp
import com.brirolin.module.log.XLogProxy
import com.tg.appcommon.android.TGLog
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

object RuntimeLogging {

    /**
     * Main-looper handler used both for the post-flush delay and for delivering results, so
     * consumers run on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun enableDebugMode(enable: Boolean) {
        TGLog.i("RuntimeLogging_", "[enableDebugMode] enable = $enable")
        TGLog.setDebug(enable)
        // Debug mode passes level 1 to TGLog, otherwise level 3.
        if (enable) {
            TGLog.setLogLevel(GlobalApplicationContext.application(), 1)
        } else {
            TGLog.setLogLevel(GlobalApplicationContext.application(), 3)
        }
    }

    fun upload(consumer: Consumer<Resp<String>>) {
        TGLog.i("RuntimeLogging_", "[upload] ...")
        val context: Context = GlobalApplicationContext.application()
        if (UploadFrequentlyControl.ENABLE) {
            val sp = context.getSharedPreferences(
                "com_brirolin_core_trouble_shooting_logging", Context
                    .MODE_PRIVATE
            )
            // A missing value reads as 0, so the first upload always passes the check.
            val lastTime: Long = sp.getLong("last_upload_time", 0L)
            // 1000 * 60 * 2 = 120000 ms. A request 90 s after the last successful upload is
            // refused with code -1, while one 150 s later proceeds. Only successful uploads write
            // this time, so a failed attempt does not block a retry.
            if (System.currentTimeMillis() - lastTime < 1000L * 60 * 2) {
                // 两次上传时间过短
                TGLog.i("RuntimeLogging_", "[upload] too frequently")
                postResult(Resp.error(-1, "too frequently"), consumer)
                return
            }
        } else {
            TGLog.i("RuntimeLogging_", "[upload] frequently control disabled.")
        }
        // The rest of the chain starts on the pool instead of the caller's thread.
        TGThreadPool.execute { runFlush(context, consumer) }
    }

    private fun runFlush(context: Context, consumer: Consumer<Resp<String>>) {
        flushLogs(context, consumer)
    }

    private fun flushLogs(context: Context, consumer: Consumer<Resp<String>>) {
        TGLog.i("RuntimeLogging_", "[flush] ...")
        XLogProxy.notifyFlush(context)
        TGLog.i("RuntimeLogging_", "[flush] wait (5000) ms ...")
        // Clears every pending callback and message on this handler, so a repeated upload restarts
        // the 5 s wait rather than queuing a second token request.
        mainHandler.removeCallbacksAndMessages(null)
        // The fixed 5 s delay gives the flush time to write before the files are exported.
        mainHandler.postDelayed({ onFlushDone(context, consumer) }, 5000L)
    }

    private fun onFlushDone(context: Context, consumer: Consumer<Resp<String>>) {
        TGLog.i("RuntimeLogging_", "[flush] done.")
        requireToken(context, consumer)
    }

    private fun requireToken(context: Context, consumer: Consumer<Resp<String>>) {
        TGLog.i("RuntimeLogging_", "[requireToken] ...")
        // The token response carries the STS credentials, endpoint, bucket and root path that
        // uploadInternal needs.
        Http.create()
            .path("/app/user/oss/token-for-app-log")
            .post { resp: HttpResponse? ->
                onTokenResponse(
                    consumer, context,
                    resp!!
                )
            }
    }

    private fun onTokenResponse(
        consumer: Consumer<Resp<String>>,
        context: Context, response: HttpResponse,
    ) {
        if (response.isSuccess) {
            val token: CloudStorageToken? = response.parse(
                CloudStorageToken::class.java
            )
            if (token == null) {
                TGLog.i("RuntimeLogging_", "[requireToken] failed to parse token")
                postResult(Resp.error(-1, "failed to parse"), consumer)
            } else {
                TGLog.i("RuntimeLogging_", "[requireToken] success.")
                uploadWithToken(context, token, consumer)
            }
        } else {
            TGLog.i(
                "RuntimeLogging_",
                "[requireToken] error " + response.code + ", " + response.message + "."
            )
            // A missing code or message becomes -1 or an empty string before it reaches the
            // consumer.
            var code: Int = response.code ?: -1
            var message: String = response.message ?: ""
            postResult(Resp.error(code, message), consumer)
        }
    }

    private fun uploadWithToken(
        context: Context, cloudStorageToken: CloudStorageToken,
        consumer: Consumer<Resp<String>>,
    ) {
        // putObject blocks until the upload completes, so it runs on a pool thread rather than on
        // the HTTP callback thread.
        TGThreadPool.execute {
            uploadInternal(
                context, consumer,
                cloudStorageToken
            )
        }
    }

    private fun uploadInternal(
        context: Context, consumer: Consumer<Resp<String>>,
        cloudStorageToken: CloudStorageToken,
    ) {
        TGLog.i("RuntimeLogging_", "[uploadInternal] ...")
        // Export yields the zip to upload; a null or missing file ends the chain with code -1.
        val file: File? = XLogProxy.export(context)
        if (null != file) {
            if (file.exists()) {
                TGLog.i(
                    "RuntimeLogging_",
                    "[uploadInternal] zip success, file size = " + file.length() / 1024 + " KB"
                )
                try {
                    // The STS key id, secret and security token from the response sign the OSS
                    // request.
                    val credentialProvider = OSSStsTokenCredentialProvider(
                        cloudStorageToken.accessKeyId,
                        cloudStorageToken.accessKeySecret,
                        cloudStorageToken.securityToken
                    )
                    // 创建OSSClient实例。
                    val client = OSSClient(context, cloudStorageToken.endPoint, credentialProvider)
                    // A fresh formatter is made for each call, so no lock is needed on this pool
                    // thread.
                    val format = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss")
                    val date = format.format(Date())
                    // With rootPath "app-log/u1", the zip is stored in the token's bucket under
                    // the key "app-log/u1/<yyyy-MM-dd_HH-mm-ss>.zip".
                    val uploadPath = cloudStorageToken.rootPath + "/" + date
                    val put = client.putObject(
                        PutObjectRequest(
                            cloudStorageToken.bucket,
                            "$uploadPath.zip", file.absolutePath
                        )
                    )
                    TGLog.i("RuntimeLogging_", "[uploadInternal] upload result: ")
                    TGLog.i("RuntimeLogging_", "[uploadInternal]         statusCode: " + put?.statusCode)
                    TGLog.i("RuntimeLogging_", "[uploadInternal]         e-tag: " + put?.eTag)
                    TGLog.i("RuntimeLogging_", "[uploadInternal]         requestId: " + put?.requestId)
                    TGLog.i(
                        "RuntimeLogging_",
                        "[uploadInternal]         header: " + put?.responseHeader
                    )
                    // Only HTTP 200 counts as success.
                    if (200 == (put?.statusCode ?: 0)) {
                        // Every "app-log/" is removed, so the example key above yields the label
                        // "u1/<yyyy-MM-dd_HH-mm-ss>", which is the value the consumer receives.
                        val label = uploadPath.replace("app-log/", "")
                        postResult(Resp.success(label), consumer)
                        // The timestamp is stored only here, after the result is posted, and it
                        // feeds upload's two-minute check.
                        context.getSharedPreferences(
                            "com_brirolin_core_trouble_shooting_logging",
                            Context
                                .MODE_PRIVATE
                        )
                            .edit()
                            .putLong("last_upload_time", System.currentTimeMillis())
                            .apply()
                        TGLog.i("RuntimeLogging_", "[uploadInternal] label = $label")
                        TGLog.i("RuntimeLogging_", "[uploadInternal] SUCCESS.")
                    } else {
                        postResult(
                            Resp.error(
                                put?.statusCode ?: -1,
                                "upload error: " + put.statusCode
                            ), consumer
                        )
                        TGLog.i("RuntimeLogging_", "[uploadInternal] FAILED.")
                    }
                } catch (e: Throwable) {
                    TGLog.i("RuntimeLogging_", "[uploadInternal] upload error: $e")
                    postResult(Resp.error(-1, "upload error: $e"), consumer)
                }
            } else {
                TGLog.i("RuntimeLogging_", "[uploadInternal] zip error: file not exist")
                postResult(
                    Resp.error(
                        -1,
                        "zip error: file not exist"
                    ), consumer
                )
            }
        } else {
            TGLog.i("RuntimeLogging_", "[uploadInternal] zip error: file null")
            postResult(Resp.error(-1, "zip error: file null"), consumer)
        }
    }

    /**
     * Results are posted rather than delivered directly, since they come from the caller's thread,
     * pool threads or HTTP callbacks.
     */
    private fun postResult(resp: Resp<String>, consumer: Consumer<Resp<String>>) {
        mainHandler.post { deliverResult(consumer, resp) }
    }

    private fun deliverResult(
        consumer: Consumer<Resp<String>>,
        resp: Resp<String>
    ) {
        consumer.accept(resp)
    }

}
