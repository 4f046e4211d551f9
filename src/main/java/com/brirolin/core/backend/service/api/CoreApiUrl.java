/*
 * Public mutable statics that start at HostConfig's production hosts; the persistent connection
 * first points at the hub. They have no synchronization, so readers see whatever value was last
 * written.
 */
package com.brirolin.core.backend.service.api;

import com.brirolin.core.backend.service.ep.HostConfig;

/**
 * The device cloud's addresses in use. EnvironmentProxy rewrites them from the environment, the
 * stored settings and the hub's answer.
 */
public class CoreApiUrl {

    public static String TG_HOST = HostConfig.HOST_PROD;

    public static String TG_OPEN_API_HOST = HostConfig.OPEN_API_HOST_PROD;

    public static String TG_HUB = HostConfig.HUB_PROD;

    public static String TG_STATIC = HostConfig.STATIC_PROD;

    public static String TG_UPLOAD_LOG = HostConfig.HOST_UPLOAD_LOG;

    /**
     * The persistent connection's address until the hub gives one.
     */
    public static String TG_WS = HostConfig.HUB_PROD;
}
