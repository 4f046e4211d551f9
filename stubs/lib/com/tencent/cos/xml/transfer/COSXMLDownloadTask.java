/*
 * Stand-in for the Tencent COS Android SDK (com.tencent.cos.xml, com.tencent.qcloud.core), which no
 * registry serves: only the members TencentCloudOssHelper calls. Objects are downloaded over plain
 * HTTP (the loopback stand-ins speak no TLS) from the host the configuration names.
 */
package com.tencent.cos.xml.transfer;

import com.tencent.cos.xml.listener.CosXmlResultListener;

/**
 * A download that reports its result to the listener set on it.
 */
public class COSXMLDownloadTask {
    private CosXmlResultListener listener;

    public synchronized void setCosXmlResultListener(CosXmlResultListener listener) {
        this.listener = listener;
        notifyAll();
    }

    synchronized CosXmlResultListener awaitListener() throws InterruptedException {
        while (listener == null) {
            wait();
        }
        return listener;
    }
}
