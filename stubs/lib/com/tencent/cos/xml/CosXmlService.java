/*
 * Stand-in for the Tencent COS Android SDK (com.tencent.cos.xml, com.tencent.qcloud.core), which no
 * registry serves: only the members TencentCloudOssHelper calls. Objects are downloaded over plain
 * HTTP (the loopback stand-ins speak no TLS) from the host the configuration names.
 */
package com.tencent.cos.xml;

import android.content.Context;

import com.tencent.cos.xml.exception.CosXmlClientException;
import com.tencent.cos.xml.exception.CosXmlServiceException;
import com.tencent.cos.xml.model.CosXmlRequest;
import com.tencent.qcloud.core.auth.QCloudCredentialProvider;
import com.tencent.qcloud.core.auth.QCloudLifecycleCredentials;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CosXmlService {
    private final CosXmlServiceConfig config;
    private final QCloudCredentialProvider credentialProvider;
    private final List<HttpURLConnection> running = new CopyOnWriteArrayList<>();

    public CosXmlService(Context context, CosXmlServiceConfig config, QCloudCredentialProvider credentialProvider) {
        this.config = config;
        this.credentialProvider = credentialProvider;
    }

    public CosXmlService(Context context, CosXmlServiceConfig config) {
        this(context, config, null);
    }

    /**
     * Closes every download in progress; each then fails with "socket closed".
     */
    public void cancelAll() {
        for (HttpURLConnection connection : running) {
            connection.disconnect();
        }
    }

    /**
     * Downloads bucket/key into file. The bucket's host is reached at the address that follows
     * "&lt;bucket&gt;." in it, as wildcard DNS would resolve it, and is sent in the Host header.
     */
    public void download(CosXmlRequest request, String bucket, String key, File file)
            throws CosXmlClientException, CosXmlServiceException {
        String host = config.host(bucket);
        String address = host.startsWith(bucket + ".") ? host.substring(bucket.length() + 1) : host;
        HttpURLConnection connection = null;
        try {
            URL url = new URL("http://" + address + "/" + key);
            request.requestURL = url.toString();
            connection = (HttpURLConnection) url.openConnection();
            running.add(connection);
            for (Map.Entry<String, String> header : config.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (credentialProvider != null) {
                QCloudLifecycleCredentials credentials = credentialProvider.getCredentials();
                connection.setRequestProperty("Authorization", "q-sign-algorithm=sha1&q-ak=" + credentials.getSecretId());
                connection.setRequestProperty("x-cos-security-token", credentials.getToken());
            }
            int status = connection.getResponseCode();
            if (status / 100 != 2) {
                throw new CosXmlServiceException(status, connection.getResponseMessage());
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        } catch (java.io.IOException e) {
            throw new CosXmlClientException(-1, e.getMessage() == null ? "socket closed" : e.getMessage());
        } finally {
            if (connection != null) {
                running.remove(connection);
                connection.disconnect();
            }
        }
    }
}
