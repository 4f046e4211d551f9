/*
 * Lazily builds one Retrofit client on CoreApiUrl.TG_HOST and one TGCoreServiceApi proxy from it,
 * both kept in static fields and shared by every caller of api(). Because Retrofit fixes its base
 * URL when built, a host change made later in EnvironmentProxy reaches these calls only after
 * reset() drops both fields and the next api() rebuilds them.
 */
package com.brirolin.core.backend.service.api;

import com.brirolin.core.backend.service.http.CoreHttpClient;
import com.tg.appcommon.android.TGLog;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * @apiNote  工程 service 实现
 */
public class CoreBackendService {

    private static TGCoreServiceApi cachedApi;

    private static Retrofit cachedRetrofit;

    public static TGCoreServiceApi api() {
        // Double-checked: the outer test skips the lock once the proxy exists; the inner one stops
        // two threads that both saw null from each creating a proxy.
        if (cachedApi == null) {
            synchronized (CoreBackendService.class) {
                if (cachedApi == null) {
                    TGLog.i("TGHttp#Core", "init core api");
                    cachedApi = retrofit().create(TGCoreServiceApi.class);
                }
            }
        }
        return cachedApi;
    }

    public static void reset () {
        TGLog.i("TGHttp#Core", "[reset] ");
        cachedRetrofit = null;
        cachedApi = null;
    }

    public static Retrofit retrofit() {
        if (cachedRetrofit == null) {
            TGLog.i("TGHttp#Core", "[init-retrofit] baseUrl = " + CoreApiUrl.TG_HOST);
            TGLog.i("TGHttp#Core", "[init-retrofit] baseOpenApiUrl = " + CoreApiUrl.TG_OPEN_API_HOST);
            cachedRetrofit = new Retrofit.Builder()
                    .baseUrl(CoreApiUrl.TG_HOST)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(CoreHttpClient.getOkHttpClient())
                    .build();
        }

        return cachedRetrofit;
    }

}
