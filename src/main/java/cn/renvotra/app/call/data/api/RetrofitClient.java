/*
 * Keeps one shared Retrofit instance and rebuilds it whenever the requested base URL differs from
 * the current one; services come from create on that instance. getInstance is synchronized, so
 * concurrent callers never build two clients at once.
 */
package cn.renvotra.app.call.data.api;

import cn.renvotra.app.call.utils.AppConfig;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the call-server services. The base URL is the one given, or else the stored server
 * setting; asking again after the setting changed builds a client for the new server.
 */
public class RetrofitClient {
    /**
     * Replaced, not changed in place, when the URL changes; services already created from the old
     * instance keep using the old server.
     */
    private static RetrofitClient instance;

    private final String baseUrl;
    private final Retrofit retrofit;

    private RetrofitClient(String baseUrl) {
        this.baseUrl = baseUrl;
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build();
        // Retrofit rejects a base URL whose path doesn't end in a slash, so the stored server
        // setting needs one.
        retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    public static synchronized RetrofitClient getInstance(String url) {
        String baseUrl = url != null ? url : AppConfig.getQianyiServer();
        // The URLs are compared as plain strings, so the same server written with and without a
        // trailing slash counts as a new one.
        if (instance == null || !instance.baseUrl.equals(baseUrl)) {
            instance = new RetrofitClient(baseUrl);
        }
        return instance;
    }

    public <T> T create(Class<T> service) {
        return retrofit.create(service);
    }
}
