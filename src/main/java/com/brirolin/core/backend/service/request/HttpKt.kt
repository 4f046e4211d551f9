/*
 * Runs one blocking HTTP call per subscription and reports the outcome as an HttpResponse value.
 * Failures come back as a response with code -1 instead of through onError. sendRequest joins host
 * and path, takes headers from HttpConfigurations, and places params in a JSON body, the query
 * string or nowhere, depending on the method. It then makes the call with OkHttp on TGThreadPool
 * and parses the body with the shared gson. A 401 status can be passed to UnauthorizedDispatcher
 * before the response is emitted.
 */
package com.brirolin.core.backend.service.request

import com.google.gson.Gson
import com.brirolin.base.toolkit.TGThreadPool
import com.brirolin.core.backend.service.auth.UnauthorizedDispatcher
import com.brirolin.core.backend.service.http.ClientObserver
import com.brirolin.core.backend.service.http.CoreHttpClient
import com.brirolin.core.backend.service.http.HttpConfigurations
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import java.net.HttpURLConnection
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody

/**
 * 默认JSON转换器
 */
internal val gson = Gson()

/**
 * 发送请求
 */
internal fun sendRequest(request: HttpRequest, method: HttpMethod): Observable<HttpResponse> {
    // Disposal is checked before the pool task is queued, at task start and before each emission,
    // so a subscriber that has already disposed receives nothing; the network work runs on
    // TGThreadPool, not on the io scheduler.
    return Observable.create<HttpResponse> { emitter ->
        if (emitter.isDisposed) return@create
        TGThreadPool.execute { //在子线程里面直接网络请求
            try {
                if (emitter.isDisposed) return@execute
                var host = request.host
                if (host.endsWith("/")) {
                    host = host.substring(0, request.host.length - 1)
                }
                var path = request.path
                if (!path.startsWith("/")) {
                    path = "/$path"
                }
                val client = CoreHttpClient.getOkHttpClient()
                val url = "$host$path"
                // toHttpUrlOrNull returns null for strings OkHttp cannot parse, such as a host
                // without an http or https scheme; no call is made and ok and code are both -1.
                val httpUrl = url.toHttpUrlOrNull()
                if (httpUrl == null) {
                    emitter.onNext(HttpResponse(-1, -1, "url parse error: $url", null, null))
                    emitter.onComplete()
                    return@execute
                }
                val urlBuilder = httpUrl.newBuilder()
                val requestBuilder = Request.Builder()
                val headers =
                    HttpConfigurations.getInstance().createHttpHeader(request.ignoreAuthorization)
                requestBuilder.headers(headers)
                // For PATCH and POST, params are sent as an application/json body. DELETE sends no
                // body and ignores params. GET copies each param into the query string.
                if (method === HttpMethod.PATCH) {
                    val mediaType = "application/json".toMediaType()
                    val body = RequestBody.create(mediaType, request.params.toJSONString())
                    requestBuilder.patch(body)
                    requestBuilder.url(urlBuilder.build())
                } else if (method === HttpMethod.POST) {
                    val mediaType = "application/json".toMediaType()
                    val body = RequestBody.create(mediaType, request.params.toJSONString())
                    requestBuilder.post(body).url(urlBuilder.build())
                } else if (method === HttpMethod.DELETE) {
                    requestBuilder.delete().url(urlBuilder.build())
                } else if (method === HttpMethod.GET) {
                    if (request.params.size > 0) {
                        val keys = request.params.keys
                        for (key in keys) {
                            val value = request.params[key]
                            // Kotlin's toString on a null value yields "null", so a null param is
                            // sent as that literal text.
                            urlBuilder.addQueryParameter(key, value.toString())
                        }

                    }
                    requestBuilder.url(urlBuilder.build())
                }
                // execute() blocks this pool thread until the server answers; an IOException here
                // goes to the catch block below.
                val okHttpResponse = client.newCall(requestBuilder.build()).execute()
                // The body is parsed whatever the status code; a missing body yields null from
                // Gson, and a body that is not JSON throws, which is caught and also becomes null.
                var httpResponse: HttpResponse? = try {
                    gson.fromJson(okHttpResponse.body?.string(), HttpResponse::class.java)
                } catch (throwable: Throwable) {
                    null
                }
                // The 401 is forwarded with the server's code and msg when the body parsed,
                // otherwise with 401 and "Unauthorized"; the response is still emitted afterwards.
                if (request.unauthorizedDispatch) {
                    if (HttpURLConnection.HTTP_UNAUTHORIZED == okHttpResponse.code) {
                        var code = HttpURLConnection.HTTP_UNAUTHORIZED
                        var msg = "Unauthorized"
                        if (httpResponse != null) {
                            code = httpResponse.code ?: 0
                            msg = httpResponse.message ?: ""
                        }
                        UnauthorizedDispatcher.unauthorized(code, msg)
                    }
                }

                // For example, a 502 with an HTML body ends up as code -1 and message "http
                // request failed , code = 502"; ok keeps its default of 1.
                if (httpResponse == null) {
                    httpResponse = HttpResponse(code = -1, message = "http request failed , code = ${okHttpResponse.code}")
                }
                if (emitter.isDisposed) return@execute
                emitter.onNext(httpResponse)
                emitter.onComplete()
            } catch (e: Throwable) {
                if (emitter.isDisposed) return@execute
                emitter.onNext(
                    HttpResponse(
                        code = -1,
                        message = ClientObserver.exceptionTransform(e)
                    )
                )
                emitter.onComplete()
            }
        }

    }.subscribeOn(Schedulers.io())
}
