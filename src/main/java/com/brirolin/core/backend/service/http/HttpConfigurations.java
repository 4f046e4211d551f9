/*
 * Holds the app-wide request identity, set through the setters and read on every request: appId,
 * package name, store channel, language and the user token. appendGlobalParams merges it into JSON
 * bodies, builderWithQueryParameter into URLs, and createHttpHeader into headers. Each of these
 * reads the current values when called, so a setter takes effect on the next request. One instance
 * is shared through getInstance, and empty values fall back to defaults such as "zh-cn" for
 * language and the device's package name.
 */
package com.brirolin.core.backend.service.http;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.brirolin.base.toolkit.AppUtil;
import com.brirolin.base.toolkit.GlobalApplicationContext;
import com.brirolin.core.backend.service.BuildConfig;
import com.tg.appcommon.android.TGLog;

import java.util.HashMap;

import okhttp3.Headers;

public class HttpConfigurations {

    private static final String TAG = "HttpConfigurations";
    public static final String CHANNEL_GOOGLE = "google";
    public static final String CHANNEL_DEFAULT = "default";

    /**
     * volatile, so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    private volatile static HttpConfigurations instance;
    private String packageName;
    private String appId;
    private String userToken;
    /**
     * Stored and returned by userId(), but not sent in any header, body or query built here.
     */
    private int userId;
    private boolean googleChannel = false;
    private String language;

    private HttpConfigurations() {
    }

    public static HttpConfigurations getInstance() {
        if (instance == null) {
            synchronized (HttpConfigurations.class) {
                if (instance == null) {
                    instance = new HttpConfigurations();
                }
            }
        }
        return instance;
    }

    /**
     * 为所有请求追加必要的参数
     * 该方法会在{@link CoreHttpClient#getOkHttpClient()}拦截器中自动调用
     */
    void appendGlobalParams(JSONObject object, String url) {
        // Token and appid are added only when non-empty. The query parameters are added last, and
        // only where the caller put no key of the same name in the body.
        if (!TextUtils.isEmpty(userToken)) {
            object.put("token", userToken);
        } else {
            TGLog.i(TAG, "no-token for url: " + url);
        }
        if (!TextUtils.isEmpty(appId)) {
            object.put("appid", appId);
        }
        addQueryParameter2JSon(object);
    }

    /***
     * 将必须的Query参数添加到url中
     *
     * @param url   url地址
     * @param token Query参数中的token
     * @return
     */
    public Uri.Builder builderWithQueryParameter(String url, String token) {
        Uri.Builder builder = Uri.parse(url).buildUpon();
        HashMap<String, String> params = getQueryParameter();
        for (String k : params.keySet()) {
            // Presence is tested as the plain substring "k=" of the whole URL text, not by parsed
            // parameter names, so keys the caller already put in the URL are kept.
            if (!builder.toString().contains(k + "=")) {
                builder.appendQueryParameter(k, params.get(k));
            }
        }

        // The token goes last, and only when the URL has no token parameter: "/x?a=1" gains the
        // query fields and then a token parameter holding the given value.
        if (!builder.toString().contains("token=")) {
            builder.appendQueryParameter("token", token);
        }
        return builder;
    }

    /**
     * 创建HeaderList
     *
     * @return headerList
     */
    public Headers createHttpHeader(boolean skipAuth) {
        final Headers.Builder builder = new Headers.Builder();
        // Every header except Authorization is always sent, with fallbacks: appId "default" and
        // the application's own package name.
        if (!TextUtils.isEmpty(appId)) {
            builder.add("X-Tg-App-Id", appId);
        } else {
            builder.add("X-Tg-App-Id", CHANNEL_DEFAULT);
        }
        if (!TextUtils.isEmpty(packageName)) {
            builder.add("X-Tg-App-Pkgname", packageName);
        } else {
            builder.add("X-Tg-App-Pkgname", GlobalApplicationContext.application().getPackageName());
        }
        builder.add("X-Tg-App-Platform", "android")
                .add("X-Tg-Platform", "android")
                .add("X-Tg-App-Sdk-Version", getBuildNumber())
                .add("X-Tg-Sdk-Version", getBuildNumber())
                .add("X-Tg-App-Store", googleChannel ? HttpConfigurations.CHANNEL_GOOGLE : HttpConfigurations.CHANNEL_DEFAULT)
                .add("Accept-Language", TextUtils.isEmpty(language) ? "zh-cn" : language);
        // skipAuth lets a call omit the token. When sent, the token is the raw Authorization
        // value, with no scheme prefix.
        if (!skipAuth && !TextUtils.isEmpty(userToken)) {
            builder.add("Authorization", userToken);
        }
        return builder.build();
    }

    public void addQueryParameter2JSon(JSONObject jo) {
        if (jo == null) {
            return;
        }
        HashMap<String, String> params = getQueryParameter();
        for (String k : params.keySet()) {
            // putIfAbsent keeps any non-null value the body already holds under that key.
            jo.putIfAbsent(k, params.get(k));
        }
    }

    private String getBuildNumber() {
        try {
            // The build number is the last dot-separated part, so "2.3.15" gives "15". A version
            // without dots is returned whole, and any failure gives "1".
            String[] verL = BuildConfig.CORE_SDK_VERSION.split("\\.");
            return verL[verL.length - 1];
        } catch (Throwable tr) {
            return "1";
        }
    }

    public HashMap<String, String> getQueryParameter() {
        // A new map is built on each call, so locale and version changes show up at once.
        HashMap<String, String> params = new HashMap<>();
        Context ctx = GlobalApplicationContext.application();
        // The country comes from the current resources locale, for example "US", and is always
        // sent, even when it is empty.
        String countryCode = ctx.getResources().getConfiguration().locale.getCountry();
        if (!TextUtils.isEmpty(packageName)) {
            params.put("pkgname", packageName);
        } else {
            params.put("pkgname", ctx.getPackageName());
        }
        params.put("version", AppUtil.getVersionName(ctx));
        params.put("version_no", AppUtil.getVersionCode(ctx));
        params.put("appstore", googleChannel ? HttpConfigurations.CHANNEL_GOOGLE : HttpConfigurations.CHANNEL_DEFAULT);
        params.put("platform", "android");
        params.put("country_code", countryCode);
        if (TextUtils.isEmpty(language)) {
            params.put("language", "zh-cn");
        } else {
            params.put("language", language);
        }
        return params;
    }

    public String getAppId() {
        return appId;
    }

    public String getUserToken() {
        return userToken;
    }

    public boolean isGoogleChannel() {
        return googleChannel;
    }

    public void setAppId(String appId) {
        TGLog.i(TAG, "[setAppId] " + appId);
        this.appId = appId;
    }

    public void setGoogleChannel(boolean google) {
        TGLog.i(TAG, "[setGoogleChannel] " + google);
        this.googleChannel = google;
    }

    public void setLanguage(String language) {
        TGLog.i(TAG, "[setLanguage] " + language);
        this.language = language;
    }

    public void setPackageName(String pkg) {
        TGLog.i(TAG, "[setPackageName] " + pkg);
        this.packageName = pkg;
    }

    public void setUserId(int userId) {
        TGLog.i(TAG, "[setUserId] " + userId);
        this.userId = userId;
    }

    public void setUserToken(String userToken) {
        // the token itself is a secret and is not logged
        TGLog.i(TAG, "[setUserToken] " + (TextUtils.isEmpty(userToken) ? "empty" : "***"));
        this.userToken = userToken;
    }

    public int userId() {
        return userId;
    }
}
