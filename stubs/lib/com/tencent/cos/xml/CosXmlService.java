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
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CosXmlService {
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private final CosXmlServiceConfig config;
    private final QCloudCredentialProvider credentialProvider;
    private final List<Call> running = new CopyOnWriteArrayList<>();

    public CosXmlService(Context context, CosXmlServiceConfig config, QCloudCredentialProvider credentialProvider) {
        this.config = config;
        this.credentialProvider = credentialProvider;
    }

    public CosXmlService(Context context, CosXmlServiceConfig config) {
        this(context, config, null);
    }

    /**
     * Cancels every download in progress; each then fails with "canceled".
     */
    public void cancelAll() {
        for (Call call : running) {
            call.cancel();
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
        // The https flag of the configuration is ignored here, so the URL is always plain http,
        // while COS uses https when it is set.
        request.requestURL = "http://" + address + "/" + key;
        Request.Builder builder = new Request.Builder().url(request.requestURL).header("Host", host);
        for (Map.Entry<String, String> header : config.headers.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        // This stub sends only the secret id in Authorization, with no signature, unlike COS,
        // which signs each request with the secret key.
        if (credentialProvider != null) {
            QCloudLifecycleCredentials credentials = credentialProvider.getCredentials();
            builder.header("Authorization", "q-sign-algorithm=sha1&q-ak=" + credentials.getSecretId());
            builder.header("x-cos-security-token", credentials.getToken());
        }
        Call call = CLIENT.newCall(builder.build());
        running.add(call);
        try (Response response = call.execute()) {
            if (!response.isSuccessful()) {
                throw new CosXmlServiceException(response.code(), response.message());
            }
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        } catch (IOException e) {
            throw new CosXmlClientException(-1, String.valueOf(e.getMessage()));
        } finally {
            running.remove(call);
        }
    }
}
