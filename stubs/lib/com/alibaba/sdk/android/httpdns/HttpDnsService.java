/*
 * Stand-in for Alibaba's HTTPDNS service: host names (or URLs, whose host is taken) are resolved
 * in the background through the system resolver and their first address is kept; an asynchronous
 * lookup answers from what is kept, or null while a resolution is still under way.
 */
package com.alibaba.sdk.android.httpdns;

import android.net.Uri;
import android.text.TextUtils;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HttpDnsService {

    private final Map<String, String> resolved = new ConcurrentHashMap<>();

    private static String hostOf(String host) {
        if (host != null && host.contains("://")) {
            return Uri.parse(host).getHost();
        }
        return host;
    }

    private void resolve(String host) {
        if (TextUtils.isEmpty(host)) {
            return;
        }
        new Thread(() -> {
            try {
                resolved.put(host, InetAddress.getByName(host).getHostAddress());
            } catch (Exception ignored) {
            }
        }, "httpdns-resolve").start();
    }

    public void setPreResolveHosts(ArrayList<String> hosts) {
        for (String host : hosts) {
            resolve(hostOf(host));
        }
    }

    public String getIpByHostAsync(String host) {
        String ip = resolved.get(host);
        if (ip == null) {
            resolve(host);
        }
        return ip;
    }
}
