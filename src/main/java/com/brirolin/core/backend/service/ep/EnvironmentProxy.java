/*
 * Chooses the base URLs that the networking code reads from CoreApiUrl's static fields and saves
 * them in preferences. configureDefaultHost, configureHub and initStatic set the business, open
 * API, hub and H5 hosts from saved values, the current Env and debugMode, so setDebug has to come
 * before them. requireRemoteConfiguration asks the hub at TG_HUB, so configureHub must run first;
 * on success it overwrites and saves the hosts, which later configureDefaultHost calls then
 * prefer. reset clears the saved region and repeats that sequence.
 */
package com.brirolin.core.backend.service.ep;

import android.text.TextUtils;

import com.brirolin.base.toolkit.GlobalApplicationContext;
import com.brirolin.base.toolkit.PreferenceUtil;
import com.brirolin.core.backend.service.api.CoreApiUrl;
import com.brirolin.core.backend.service.api.TGCoreServiceApi;
import com.brirolin.core.backend.service.http.ClientObserver;
import com.brirolin.core.backend.service.http.CoreHttpClient;
import com.brirolin.core.backend.service.http.HttpConfigurations;
import com.tg.appcommon.android.TGLog;
import com.tg.data.http.entity.ServerHub;
import com.umeng.commonsdk.UMConfigure;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/*
 * EP 管理类
 */
public class EnvironmentProxy {

    private static final String TAG = "_Environment_Proxy_";

    // pre_ep
    public static final String PRE_SERVER_URL = "pre_sever_url";
    public static final String PRE_SERVER__OPEN_API_URL = "pre_sever_open_api_url";
    public static final String PRE_EP_REGION = "pre_ep_region";
    public static final String PRE_STATIC_URL = "pre_static_url";
    public static final String PRE_WEB_SOCKET_URL = "pre_websocket_url";

    /**
     * Key of a manually entered H5 host; when non-empty it overrides TG_STATIC both in initStatic
     * and in the hub response handler.
     */
    public static final String CUSTOM_H5_HOST = "DEV_TOOLS_CUSTOM_H5_HOST";

    private static boolean debugMode;

    /**
     * Set by any requireRemoteConfiguration call and never cleared here; it makes reset query the
     * hub again.
     */
    private static boolean remoteConfigRequired;

    private static void setHost(String host) {
        if (HttpConfigurations.getInstance().isGoogleChannel()) {
            CoreApiUrl.TG_HOST = host;
        } else {
            if (debugMode) {
                CoreApiUrl.TG_HOST = host.replace("https://", "http://");
            } else {
                CoreApiUrl.TG_HOST = host;
            }
        }
        PreferenceUtil.setString(GlobalApplicationContext.application(), PRE_SERVER_URL, CoreApiUrl.TG_HOST);
    }

    /**
     * Same rule as setHost, applied to TG_OPEN_API_HOST and saved under its own key.
     */
    private static void setOpenApiHost(String host) {
        if (HttpConfigurations.getInstance().isGoogleChannel()) {
            CoreApiUrl.TG_OPEN_API_HOST = host;
        } else {
            if (debugMode) {
                CoreApiUrl.TG_OPEN_API_HOST = host.replace("https://", "http://");
            } else {
                CoreApiUrl.TG_OPEN_API_HOST = host;
            }
        }
        PreferenceUtil.setString(GlobalApplicationContext.application(), PRE_SERVER__OPEN_API_URL, CoreApiUrl.TG_OPEN_API_HOST);

    }

    /**
     * A saved open API URL wins; otherwise the Env picks it, and an Env matching none of the three
     * leaves TG_OPEN_API_HOST unchanged. Returns TG_HOST, which OkHttpDns pre-resolves.
     */
    public static String configureDefaultHost() {

        Env current = Environment.INSTANCE.current();

        String openApiUrl = PreferenceUtil.getString(GlobalApplicationContext.application(),PRE_SERVER__OPEN_API_URL);
        if(!TextUtils.isEmpty(openApiUrl)){
            CoreApiUrl.TG_OPEN_API_HOST = openApiUrl;
        } else {
            if (current == Env.PRE_PRODUCT) {
                CoreApiUrl.TG_OPEN_API_HOST = HostConfig.OPEN_API_HOST_PROD;
            } else if (current == Env.TEST) {
                CoreApiUrl.TG_OPEN_API_HOST = HostConfig.OPEN_API_HOST_TEST;
            } else if (current == Env.PRODUCT) {
                CoreApiUrl.TG_OPEN_API_HOST = HostConfig.OPEN_API_HOST_PROD;
            }
        }
        //获取用户保存数据
        String host = PreferenceUtil.getString(GlobalApplicationContext.application(), PRE_SERVER_URL);
        if (!TextUtils.isEmpty(host)) {
            CoreApiUrl.TG_HOST = host;
        } else {
            // The debugMode default survives only when the Env is none of the three checked below,
            // e.g. debugMode true with Env PRODUCT still ends at HOST_PROD. Pre-product maps to
            // the production host here too.
            CoreApiUrl.TG_HOST = debugMode ? HostConfig.HOST_TEST : HostConfig.HOST_PROD;
            //按环境选择地址
            if (current == Env.PRE_PRODUCT) {
                CoreApiUrl.TG_HOST = HostConfig.HOST_PROD;
            } else if (current == Env.TEST) {
                CoreApiUrl.TG_HOST = HostConfig.HOST_TEST;
            } else if (current == Env.PRODUCT) {
                CoreApiUrl.TG_HOST = HostConfig.HOST_PROD;
            }
        }

        TGLog.i(TAG, "[configureHost] openHost = " + CoreApiUrl.TG_OPEN_API_HOST);
        TGLog.i(TAG, "[configureHost] bizHost = " + CoreApiUrl.TG_HOST);
        return CoreApiUrl.TG_HOST;
    }

    /**
     * The hub is never read from preferences: it comes only from the Env, keeps its previous value
     * when the Env matches none, and is downgraded in debug mode whatever the channel.
     */
    public static String configureHub() {
        Env current = Environment.INSTANCE.current();
        //按环境选择地址
        if (current == Env.PRE_PRODUCT) {
            CoreApiUrl.TG_HUB = HostConfig.HUB_PRE;
        } else if (current == Env.TEST) {
            CoreApiUrl.TG_HUB = HostConfig.HUB_TEST;
        } else if (current == Env.PRODUCT) {
            CoreApiUrl.TG_HUB = HostConfig.HUB_PROD;
        }

        if (isDebug()) {
            CoreApiUrl.TG_HUB = CoreApiUrl.TG_HUB.replace("https://", "http://");
        }

        TGLog.i(TAG, "[configureHub] hub = " + CoreApiUrl.TG_HUB);
        return CoreApiUrl.TG_HUB;
    }

    /**
     * Precedence from lowest to highest: the built-in static host chosen by debugMode, a saved
     * hub-provided H5 URL (downgraded in debug), then the custom H5 host, applied exactly as
     * entered.
     */
    public static String initStatic() {
        String staticUrl = PreferenceUtil.getString(GlobalApplicationContext.application(), PRE_STATIC_URL);
        if (!TextUtils.isEmpty(staticUrl)) {
            CoreApiUrl.TG_STATIC = debugMode ? staticUrl.replace("https://", "http://") : staticUrl;
        } else {
            CoreApiUrl.TG_STATIC = debugMode ? HostConfig.STATIC_TEST : HostConfig.STATIC_PROD;
        }
        //自定义测试H5地址
        String customStatic = PreferenceUtil.getString(GlobalApplicationContext.application(), CUSTOM_H5_HOST);

        if (!TextUtils.isEmpty(customStatic)) {
            CoreApiUrl.TG_STATIC = customStatic;
            TGLog.d("CoreApiUrl.TG_STATIC fixed to = " + CoreApiUrl.TG_STATIC);
        }

        return CoreApiUrl.TG_STATIC;
    }

    public static boolean isDebug() {
        return debugMode;
    }

    /**
     * Passes an empty region and host URL, so buildHubParams sends only source, deviceid and the
     * stored region.
     */
    public static void requireRemoteConfiguration() {
        requireRemoteConfiguration("", "");
    }

    /**
     * Clearing the saved region first makes the next hub request send an empty region. Saved host
     * URLs stay, so configureDefaultHost reads them back and setHost and setOpenApiHost save them
     * again, applying the debug downgrade if debugMode was switched on since.
     */
    public static void reset() {
        //清除保存
        PreferenceUtil.setString(GlobalApplicationContext.application(), PRE_EP_REGION, "");
        configureDefaultHost();
        configureHub();

        setHost(CoreApiUrl.TG_HOST);
        setOpenApiHost(CoreApiUrl.TG_OPEN_API_HOST);

        // Re-queries the hub only when some earlier call asked for remote configuration.
        if (remoteConfigRequired) {
            requireRemoteConfiguration();
        }
    }

    public static void setDebug(boolean debug) {
        debugMode = debug;
    }

    /**
     * Each call builds a fresh Retrofit on the current TG_HUB instead of reusing
     * CoreBackendService's cached one, which points at the business host. The request runs on the
     * io scheduler and its callbacks arrive on the Android main thread.
     */
    public static void requireRemoteConfiguration(String region, String hostUrl) {
        remoteConfigRequired = true;

        TGLog.i(TAG, "[requireRemoteConfiguration] ... TG_HUB = " + CoreApiUrl.TG_HUB);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(CoreApiUrl.TG_HUB)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(CoreHttpClient.getOkHttpClient())
                .build();

        TGCoreServiceApi service = retrofit.create(TGCoreServiceApi.class);

        service.getHub(buildHubParams(region, hostUrl))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ClientObserver<ServerHub>() {
                    @Override
                    protected void onSuccess(ServerHub hub) {
                        // Each host is applied only when non-empty, so a partial answer leaves the
                        // others as they were; CoreBackendService keeps its cached Retrofit on the
                        // old TG_HOST until its reset() runs.
                        if (hub != null) {
                            String biz = hub.getApi();
                            TGLog.i(TAG, "[requireRemoteConfiguration] onSuccess " + hub);
                            if (!TextUtils.isEmpty(biz)) {
                                EnvironmentProxy.setHost(biz);
                            }
                            if (!TextUtils.isEmpty(hub.getOpenapi())) {
                                EnvironmentProxy.setOpenApiHost(hub.getOpenapi());
                            }
                            // Written on every successful answer and sent back as "region" in the
                            // next hub request.
                            PreferenceUtil.setString(GlobalApplicationContext.application(), PRE_EP_REGION, hub.getRegion());

                            if (!TextUtils.isEmpty(hub.getReg())) {
                                // The websocket URL is only saved here; nothing in this class
                                // applies it.
                                PreferenceUtil.setString(GlobalApplicationContext.application(), PRE_WEB_SOCKET_URL, hub.getReg());
                            }

                            //处理H5地址
                            if (!TextUtils.isEmpty(hub.getH5())) {
                                PreferenceUtil.setString(GlobalApplicationContext.application(), PRE_STATIC_URL, hub.getH5());
                                CoreApiUrl.TG_STATIC = hub.getH5();
                                // The upload-log host is taken from the stat field only when an H5
                                // host is present, and it is not saved.
                                CoreApiUrl.TG_UPLOAD_LOG = hub.getStat();

                                TGLog.i(TAG, "[requireRemoteConfiguration]" +
                                        "ApiUrl.TG_STATIC = " + CoreApiUrl.TG_STATIC);

                                TGLog.i(TAG, "[requireRemoteConfiguration]" +
                                        "ApiUrl.TG_UPLOAD_LOG = " + CoreApiUrl.TG_UPLOAD_LOG);

                                //检查自定义地址
                                String customStatic = PreferenceUtil.getString(GlobalApplicationContext.application(), CUSTOM_H5_HOST);
                                // Re-applied because the hub's H5 value above would otherwise
                                // replace a manually set host.
                                if (!TextUtils.isEmpty(customStatic)) {
                                    CoreApiUrl.TG_STATIC = customStatic;
                                    TGLog.d("[requireRemoteConfiguration]ApiUrl.TG_STATIC fixed to = " + CoreApiUrl.TG_STATIC);
                                }
                            }

                            TGLog.i(TAG, "[requireRemoteConfiguration][onSuccess] ===== Current-Environment-Config ======");
                            TGLog.i(TAG, "[requireRemoteConfiguration][onSuccess]       TG_HUB = " + CoreApiUrl.TG_HUB);
                            TGLog.i(TAG, "[requireRemoteConfiguration][onSuccess]       TG_HOST = " + CoreApiUrl.TG_HOST);
                            TGLog.i(TAG, "[requireRemoteConfiguration][onSuccess]       TG_OPEN_API_HOST = " + CoreApiUrl.TG_OPEN_API_HOST);
                            TGLog.i(TAG, "[requireRemoteConfiguration][onSuccess]       TG_STATIC = " + CoreApiUrl.TG_STATIC);
                            TGLog.i(TAG, "[requireRemoteConfiguration][onSuccess]       TG_UPLOAD_LOG = " + CoreApiUrl.TG_UPLOAD_LOG);

                        } else {
                            TGLog.i(TAG, "[requireRemoteConfiguration] error");
                        }
                    }

                    @Override
                    protected void onOtherError(String msg) {
                        super.onOtherError(msg);
                        TGLog.i(TAG, "[requireRemoteConfiguration] onOtherError " + msg);
                    }

                    @Override
                    protected void onResponseError(int code, String msg) {
                        super.onResponseError(code, msg);
                        TGLog.i(TAG, "[requireRemoteConfiguration] onResponseError " + code + " , " + msg);
                    }
                });
    }

    /**
     * Always sends source "app", the Umeng device ID and region, which is an empty string when
     * none is saved. last and name are added only for a non-empty region, e.g. region "eu" with an
     * empty hostUrl sends last "" and name "eu".
     */
    private static HashMap<String, String> buildHubParams(String region, String hostUrl) {
        HashMap<String, String> params = new HashMap<>();
        params.put("source", "app");
        params.put("deviceid", UMConfigure.getUMIDString(GlobalApplicationContext.application()));

        String storedRegion = PreferenceUtil.getString(GlobalApplicationContext.application(), EnvironmentProxy.PRE_EP_REGION);

        if (!TextUtils.isEmpty(region)) {
            params.put("last", hostUrl);
            params.put("name", region);
        }
        params.put("region", TextUtils.isEmpty(storedRegion) ? "" : storedRegion);
        return params;
    }

}
