/*
 * Records each request and response that passes through the client as text: method, headers, POST
 * body, response status, message and body, with JSON pretty-printed. The text goes to the log when
 * enableLogging is on. A summary is stored in interceptRequests when enableCache is on. Both are
 * static switches shared by all instances. enableCache survives restarts through the
 * "http_intercept_switch" preference, read by init and written by updateSwitch, while
 * enableLogging lives only in memory. The response is returned unchanged to the caller.
 */
package com.brirolin.core.backend.service.interceptor;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.brirolin.base.toolkit.PreferenceUtil;
import com.tg.appcommon.android.TGLog;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

public class HttpLoggingInterceptor implements Interceptor {
    /**
     * Newest entry at index 0. Requests complete on pool threads, so the list is synchronized.
     */
    public static final List<InterceptRequest> interceptRequests = Collections.synchronizedList(new ArrayList<>());
    public static boolean enableCache = false;
    public static boolean enableLogging = false;

    /**
     * Falls back to the input text whenever it is not a JSON object, such as an array or plain
     * text.
     */
    private static String formatJson(String source) {
        try {
            JSONObject jsonObject = JSONObject.parseObject(source);
            return JSON.toJSONString(jsonObject, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat);
        } catch (Throwable tr) {
            return source;
        }
    }

    public static void init(Context context) {
        enableCache = PreferenceUtil.getBoolean(context, "http_intercept_switch", false);
    }

    public static void updateSwitch(Context context, boolean enable) {
        enableCache = enable;
        PreferenceUtil.setBoolean(context, "http_intercept_switch", enable);
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String url = request.url().toString();
        StringBuilder sb = new StringBuilder();
        sb.append("    [method] ").append(request.method()).append("\n");
        // Header, request and response parsing each swallow their own errors, so a parsing failure
        // never keeps the request from being sent.
        try {
            if (request.headers() != null) {
                final Map<String, List<String>> map = request.headers().toMultimap();
                for (String k : map.keySet()) {
                    sb.append("    [header] ").append(k).append(" --> ").append(map.get(k)).append("\n");
                }
            }
        } catch (Throwable tr) {
            /* ignore */
        }

        String requestJSONParameters = "";
        try {
            if (request.method().equals("POST") && request.body() != null) {
                final RequestBody requestBody = request.body();
                final Buffer buffer = new Buffer();
                requestBody.writeTo(buffer);
                final Charset charset = StandardCharsets.UTF_8;
                final MediaType contentType = requestBody.contentType();
                // A body without a content type fails here and is skipped, which leaves
                // requestJSONParameters empty.
                requestJSONParameters = buffer.readString(contentType.charset(charset));
                sb.append("    [request] params = " + formatJson(requestJSONParameters)).append("\n");
            }
        } catch (Throwable tr) {
            /* ignore */
        }

        final Response response = chain.proceed(request);

        String json = "";
        // code stays 0 and json stays empty when reading the response fails, and a cached entry
        // then records those values.
        int code = 0;
        try {
            if (response != null) {
                code = response.code();

                sb.append("    [response] code = " + response.code()).append("\n");
                if (!TextUtils.isEmpty(response.message())) {
                    sb.append("    [response] msg = " + response.message()).append("\n");
                }

                final ResponseBody responseBody = response.body();
                final BufferedSource bufferedSource = response.body().source();
                // Buffer the entire body.
                bufferedSource.request(Long.MAX_VALUE);
                final Buffer buffer = bufferedSource.getBuffer();
                Charset charset = null;
                if (responseBody.contentType() != null) {
                    charset = responseBody.contentType().charset();
                }
                // Without a declared charset the platform default is used, which on Android is
                // UTF-8.
                if (charset == null) {
                    charset = Charset.defaultCharset();
                }
                // Reading from a clone leaves the buffered bytes in place, so the caller still
                // receives the full response body.
                json = buffer.clone().readString(charset);
                sb.append("    [response] body = " + formatJson(json)).append("\n");
            } else {
                sb.append("    [response] NULL").append("\n");
            }
        } catch (Throwable tr) {
            sb.append("    [response] parsing data error = " + tr.getMessage()).append("\n");
        }
        // Both switches are read after the response arrives, so a change made while a request is
        // in flight applies to that request.
        if (HttpLoggingInterceptor.enableLogging) {
            TGLog.i("HttpLoggingInterceptor", "url ========== " + url + "\n" + sb, false);
        }
        if (HttpLoggingInterceptor.enableCache) {
            // cache
            final InterceptRequest interceptRequest = new InterceptRequest();
            // The timestamp is in local time, to the millisecond. formatJson runs again here
            // because the log text and the stored entry are built separately.
            interceptRequest.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(System.currentTimeMillis()));
            interceptRequest.url = url;
            interceptRequest.params = formatJson(requestJSONParameters);
            interceptRequest.responseCode = code;
            interceptRequest.responseContent = formatJson(json);
            // Nothing here removes entries, so the list grows by one per request while caching is
            // on.
            interceptRequests.add(0, interceptRequest);
        }
        return response;
    }
}
