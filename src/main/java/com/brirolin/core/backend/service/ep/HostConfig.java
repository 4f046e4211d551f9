/*
 * Fixed base URLs from which EnvironmentProxy chooses by Env and debug flag: business, open API,
 * hub and static hosts, in test, pre and production variants. The test and pre hosts use plain
 * http and the production API, hub and static hosts use https; in debug mode EnvironmentProxy can
 * also downgrade a chosen https host to http.
 */
package com.brirolin.core.backend.service.ep;

public class HostConfig {

    public static final String HOST_PRE = "http://api-pre.camcloud.example/";

    public static final String HOST_TEST = "http://api.test.camcloud.example";

    public static final String HOST_PROD = "https://api.plt.camcloud.example";

    public static final String OPEN_API_HOST_TEST = "http://openapi-test.camcloud.example";

    public static final String OPEN_API_HOST_PROD = "https://openapi-cn01.camcloud.example";

    public static final String HUB_PRE = "http://ep-pre.camcloud.example";

    public static final String STATIC_PROD = "https://static-cdn.camcloud.example";

    public static final String STATIC_TEST = "http://static-test.camcloud.example";

    public static final String HUB_TEST = "http://ep.test.camcloud.example";

    public static final String HUB_PROD = "https://ep.camcloud.example";

    public static final String HOST_UPLOAD_LOG = "https://stat-cn01.camcloud.example";

    public static final String WXPAY_REDIRECT_URL_PROD = "release.camcloud.example://";

    public static final String WXPAY_REDIRECT_URL_TEST = "test.camcloud.example://";

}
