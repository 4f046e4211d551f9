/*
 * Resolves host names for OkHttp, trying the system resolver first and turning to an HTTPDNS
 * service only when that throws. One shared instance is kept; creating it sets up the service and
 * pre-resolves the business, hub and static hosts, and getting those runs EnvironmentProxy's
 * configure methods, which fill the CoreApiUrl fields as a side effect.
 */
package com.brirolin.core.backend.service.dns;

import android.content.Context;
import android.util.Log;

import com.alibaba.sdk.android.httpdns.HttpDns;
import com.alibaba.sdk.android.httpdns.HttpDnsService;
import com.brirolin.core.backend.service.ep.EnvironmentProxy;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Dns;

public class OkHttpDns implements Dns {

    HttpDnsService httpdns;

    private static OkHttpDns instance;

    private static final Dns systemDns = Dns.SYSTEM;

    private OkHttpDns(Context context) {
        // 初始化 httpdns
        httpdns = HttpDns.getService(context, "YOUR_HTTPDNS_ACCOUNT_ID");
        ArrayList<String> hosts = new ArrayList<>(Arrays.asList(
                EnvironmentProxy.configureDefaultHost(),EnvironmentProxy.configureHub(),EnvironmentProxy.initStatic()
        ));
        httpdns.setPreResolveHosts(hosts);
    }

    /**
     * The context is used only by the first call; later calls get the same instance whatever
     * context they pass.
     */
    public static OkHttpDns getInstance(Context context) {
        if (instance == null) {
            instance = new OkHttpDns(context);
        }
        return instance;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {

        List<InetAddress> inetAddresses = null;

        try {
            inetAddresses =  Dns.SYSTEM.lookup(hostname);
        } catch (UnknownHostException unknownHostException) {
        }

        if (inetAddresses == null) {
            // Reached only when the system lookup threw; a non-null answer is passed to
            // InetAddress.getAllByName, while null falls back to a second system lookup, which
            // throws UnknownHostException again if the host still cannot be resolved.
            String ips = httpdns.getIpByHostAsync(hostname);
            if(ips != null) {
                inetAddresses = Arrays.asList(InetAddress.getAllByName(ips));
                Log.e("OkHttpDns", "inetAddresses:" + inetAddresses);
                return inetAddresses;
            } else {// 返回null则使用系统默认服务解析
                return systemDns.lookup(hostname);
            }
        } else {
            return systemDns.lookup(hostname);
        }
    }
}
