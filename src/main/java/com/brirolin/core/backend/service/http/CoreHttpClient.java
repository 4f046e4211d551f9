/*
 * Builds one lazily created OkHttpClient and hands the same instance to every caller. Each request
 * first passes the parameter interceptor, which rewrites JSON POST bodies with the global fields
 * from HttpConfigurations. It then passes the logging interceptor, so the log and the request
 * cache see the rewritten body. Cookies persist in shared preferences across restarts, and host
 * lookup goes through OkHttpDns.
 */
package com.brirolin.core.backend.service.http;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;
import com.brirolin.base.toolkit.GlobalApplicationContext;
import com.brirolin.core.backend.service.dns.OkHttpDns;
import com.brirolin.core.backend.service.interceptor.HttpLoggingInterceptor;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

public class CoreHttpClient {
    private static OkHttpClient okHttpClient;

    /**
     * 获取OkHttpClient实例
     */
    public static OkHttpClient getOkHttpClient() {
        // The client is created on the first call only. Settings changed later in
        // HttpConfigurations still reach requests, because the interceptor reads them on every
        // request.
        if (okHttpClient == null) {

            Interceptor params = new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    // Only POST bodies are touched. GET and other methods pass through unchanged,
                    // and form or other non-JSON bodies are forwarded as they are.
                    if (request.method().equals("POST")) {
                        RequestBody requestBody = request.body();
                        if (requestBody != null) {
                            Buffer buffer = new Buffer();
                            // The whole body is copied into memory so that it can be parsed and
                            // replaced.
                            requestBody.writeTo(buffer);
                            Charset charset = StandardCharsets.UTF_8;
                            MediaType contentType = requestBody.contentType();
                            if (contentType != null
                                    && TextUtils.equals(contentType.subtype(), "json")) {
                                // A JSON content type without a charset parameter falls back to
                                // UTF-8 here.
                                charset = contentType.charset(StandardCharsets.UTF_8);
                                if (charset != null) {
                                    String params = buffer.readString(charset);
                                    GlobalApplicationContext.application().getApplicationContext().getPackageName();
                                    // Example: a body {"a":1} with stored token "t" and appid "x"
                                    // becomes {"a":1,"token":"t","appid":"x"}, plus pkgname,
                                    // version, language and the other query fields.
                                    JSONObject jsonObject = JSON.parseObject(params);
                                    HttpConfigurations.getInstance().appendGlobalParams(jsonObject, request.url().toString());
                                    // The rebuilt body keeps the original content type. The token
                                    // and appid that appendGlobalParams adds replace body values of
                                    // the same name; its query parameters do not.
                                    requestBody = RequestBody.create(contentType, jsonObject.toString());
                                    request = request.newBuilder()
                                            .post(requestBody)
                                            .build();
                                }
                            }
                        }
                    }
                    return chain.proceed(request);
                }
            };

            PersistentCookieJar cookieJar = new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(GlobalApplicationContext.application()));

            // Connect, read and write each time out after 60 seconds, and the interceptors run in
            // the order they are added.
            okHttpClient = new OkHttpClient.Builder()
                    .cookieJar(cookieJar)
                    .connectTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                    .readTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                    .writeTimeout(60 * 1000, TimeUnit.MILLISECONDS)
                    .addInterceptor(params)
                    .addInterceptor(new HttpLoggingInterceptor())
                    .dns(OkHttpDns.getInstance(GlobalApplicationContext.application()))
                    .build();
        }
        return okHttpClient;
    }
}
