/*
 * The field annotations give the JSON keys. Fields without one use their own name. Only getters
 * and the two provider tests are shown. A null "from" makes both tests false, which leaves the
 * Aliyun case.
 */
package com.tg.data.http.entity;

import com.google.gson.annotations.SerializedName;

/**
 * Temporary credentials for a device's cloud storage, and where that storage is. The provider
 * ("from") is ctyun, tencent or, for anything else, Aliyun.
 */
public class OssTokenBean {

    /**
     * The bucket name inside the storage service at endPoint.
     */
    private String bucket;
    @SerializedName("endpoint")
    private String endPoint;
    @SerializedName("access_key_id")
    private String accessKeyId;
    @SerializedName("access_key_secret")
    private String accessKeySecret;
    @SerializedName("security_token")
    private String securityToken;
    /**
     * Expiry as text, e.g. "2030-01-01T00:00:00Z".
     */
    private String expiration;
    /**
     * Expiry in epoch seconds.
     */
    @SerializedName("expiration_int")
    private long expiration_int;
    @SerializedName("region_id")
    private String regionId;
    /**
     * The path prefix within the bucket.
     */
    @SerializedName("root_path")
    private String rootPath;
    private String from;

    public String getBucket() {
        return bucket;
    }

    public String getEndPoint() {
        return endPoint;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getAccessKeySecret() {
        return accessKeySecret;
    }

    public String getSecurityToken() {
        return securityToken;
    }

    public String getExpiration() {
        return expiration;
    }

    public long getExpiration_int() {
        return expiration_int;
    }

    public String getRegionId() {
        return regionId;
    }

    public String getRootPath() {
        return rootPath;
    }

    public String getFrom() {
        return from;
    }

    /**
     * An exact, case-sensitive match, so "CTYUN" does not count.
     */
    public boolean isCtyunOss() {
        return "ctyun".equals(from);
    }

    public boolean isTencentCloudOss() {
        return "tencent".equals(from);
    }
}
