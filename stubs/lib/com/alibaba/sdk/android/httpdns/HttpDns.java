/*
 * Stand-in for Alibaba's HTTPDNS SDK (com.alibaba.sdk.android.httpdns), which is not served: one
 * service a process, resolving through the system resolver (see HttpDnsService).
 */
package com.alibaba.sdk.android.httpdns;

import android.content.Context;

public class HttpDns {

    private static HttpDnsService service;

    public static synchronized HttpDnsService getService(Context context, String accountId) {
        if (service == null) {
            service = new HttpDnsService();
        }
        return service;
    }
}
