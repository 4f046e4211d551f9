/*
 * Stand-in for the Tencent COS Android SDK (com.tencent.cos.xml, com.tencent.qcloud.core), which no
 * registry serves: only the members TencentCloudOssHelper calls. Objects are downloaded over plain
 * HTTP (the loopback stand-ins speak no TLS) from the host the configuration names.
 */
package com.tencent.cos.xml;

import java.util.LinkedHashMap;
import java.util.Map;

public class CosXmlServiceConfig {
    final boolean https;
    final String region;
    final String hostFormat;
    final Map<String, String> headers;

    CosXmlServiceConfig(Builder builder) {
        https = builder.https;
        region = builder.region;
        hostFormat = builder.hostFormat;
        headers = new LinkedHashMap<>(builder.headers);
    }

    /**
     * The host of a bucket: the configured host, or the region's default one.
     */
    String host(String bucket) {
        // This stub uses hostFormat unchanged as the host, unlike COS, which fills placeholders
        // such as ${bucket} and ${region} in it.
        return hostFormat != null ? hostFormat : bucket + ".cos." + region + ".myqcloud.com";
    }

    public static class Builder {
        private boolean https;
        private String region;
        private String hostFormat;
        private final Map<String, String> headers = new LinkedHashMap<>();

        public Builder isHttps(boolean https) {
            this.https = https;
            return this;
        }

        public Builder setRegion(String region) {
            this.region = region;
            return this;
        }

        public Builder setHostFormat(String hostFormat) {
            this.hostFormat = hostFormat;
            return this;
        }

        public Builder addHeader(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public CosXmlServiceConfig builder() {
            return new CosXmlServiceConfig(this);
        }
    }
}
