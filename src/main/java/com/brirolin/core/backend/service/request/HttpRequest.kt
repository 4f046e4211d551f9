/*
 * Collects host, path, params and two auth flags in a fluent Builder. A verb call then freezes
 * them into an HttpRequest and runs sendRequest. The Consumer forms deliver one response on the
 * Android main thread and turn stream errors into a code -1 response. path must be set before any
 * verb call, or path!! throws a NullPointerException on the caller's thread. The deprecated post()
 * returns the raw Observable without any main-thread switch.
 */
package com.brirolin.core.backend.service.request

import androidx.core.util.Consumer
import com.alibaba.fastjson.JSONObject
import com.brirolin.core.backend.service.api.CoreApiUrl
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * The constructor is private, so instances come only from Builder's verb methods, which pass the
 * builder's own params object.
 */
class HttpRequest private constructor(
    val host: String,
    val path: String,
    val params: JSONObject,
    val unauthorizedDispatch: Boolean,
    val ignoreAuthorization: Boolean
) {
    class Builder {
        /**
         * 默认为TgHost
         */
        private var host = CoreApiUrl.TG_HOST
        /**
         * This stays null until path() is called; every terminal method dereferences it with !!.
         */
        private var path: String? = null
        /**
         * param calls add entries to this object, and a repeated key keeps the last value.
         */
        private var params: JSONObject = JSONObject()
        /**
         * When true, a 401 status is passed to UnauthorizedDispatcher inside sendRequest.
         */
        private var unauthorizedDispatch = true
        /**
         * This is passed to HttpConfigurations.createHttpHeader when the headers are built.
         */
        private var ignoreAuthorization = false
        fun host(host: String): Builder {
            this.host = host
            return this
        }

        fun path(path: String): Builder {
            this.path = path
            return this
        }

        fun param(key: String, value: Int): Builder {
            params[key] = value
            return this
        }

        fun param(key: String, value: Long): Builder {
            params[key] = value
            return this
        }

        fun param(key: String, value: Float): Builder {
            params[key] = value
            return this
        }

        fun param(key: String, value: Double): Builder {
            params[key] = value
            return this
        }

        fun param(key: String, value: String): Builder {
            params[key] = value
            return this
        }

        /**
         * This replaces the whole params object and drops earlier param() calls, whereas
         * params(Map) merges. So params("{\"a\":1}").param("b", 2) keeps both keys, while the
         * reverse order loses b. A null parse result throws IllegalArgumentException.
         */
        fun params(jsonString: String): Builder {
            val json = JSONObject.parseObject(jsonString)
                ?: throw IllegalArgumentException("Failed to parse as a json object! jsonString = $jsonString")
            this.params = json
            return this
        }

        fun params(m: Map<out String, Any?>): Builder {
            params.putAll(m)
            return this
        }

        /**
         * A null list is skipped, so any value already stored under the key is kept.
         */
        fun param(key: String, value: List<String>?): Builder {
            if (value != null) {
                params[key] = value
            }
            return this
        }

        fun unauthorizedDispatch(enable: Boolean): Builder {
            this.unauthorizedDispatch = enable
            return this
        }

        fun ignoreAuthorization(enable: Boolean): Builder {
            this.ignoreAuthorization = enable
            return this
        }

        /**
         * Results are observed on the main thread, so the consumer may touch UI.
         */
        private fun execute(method: HttpMethod, consumer: Consumer<HttpResponse>) {
            sendRequest(
                HttpRequest(
                    host,
                    path!!,
                    params,
                    unauthorizedDispatch,
                    ignoreAuthorization
                ), method
            ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { it: HttpResponse? ->
                        this.onResponse(consumer, it)
                    },
                    { it: Throwable ->
                        this.onError(consumer, it)
                    }
                )
        }

        private fun onResponse(consumer: Consumer<HttpResponse>, response: HttpResponse?) {
            consumer.accept(response)
        }

        /**
         * sendRequest reports its own failures through onNext. This handles errors raised outside
         * it and builds the same ok -1 and code -1 shape, with an empty message when the throwable
         * has none.
         */
        private fun onError(consumer: Consumer<HttpResponse>, throwable: Throwable) {
            val msg = throwable.message ?: ""
            val response = HttpResponse(-1, -1, msg, null, null)
            consumer.accept(response)
        }

        /**
         * Each verb call builds a new request and subscribes, so calling it twice sends two
         * requests with the same params.
         */
        fun post(consumer: Consumer<HttpResponse>) {
            execute(HttpMethod.POST, consumer)
        }

        fun get(consumer: Consumer<HttpResponse>) {
            execute(HttpMethod.GET, consumer)
        }

        fun delete(consumer: Consumer<HttpResponse>) {
            execute(HttpMethod.DELETE, consumer)
        }

        fun patch(consumer: Consumer<HttpResponse>) {
            execute(HttpMethod.PATCH, consumer)
        }

        /**
         * @deprecated use [post] instead.
         */
        @Deprecated("Use post(Consumer) instead")
        fun post(): Observable<HttpResponse> {
            // The Observable is cold: nothing is sent until it is subscribed, each subscription
            // sends again, and results arrive on a background thread.
            return sendRequest(
                HttpRequest(
                    host,
                    path!!,
                    params,
                    unauthorizedDispatch,
                    ignoreAuthorization
                ), HttpMethod.POST
            )
        }

    }
}
