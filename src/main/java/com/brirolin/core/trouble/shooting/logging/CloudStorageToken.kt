package com.brirolin.core.trouble.shooting.logging

import com.google.gson.annotations.SerializedName

/**
 * App用户端日志上传至阿里云token结果
 * 接口地址：/app/user/oss/token-for-app-log
 * 请求参数：无参数
 */
internal data class CloudStorageToken(
    @SerializedName("from")
    val from: String? = null,
    @SerializedName("endPoint")
    val endPoint: String? = null,
    @SerializedName("AccessKeyId")
    val accessKeyId: String? = null,
    @SerializedName("AccessKeySecret")
    val accessKeySecret: String? = null,
    @SerializedName("SecurityToken")
    val securityToken: String? = null,
    @SerializedName("Expiration")
    val expiration: String? = null,
    @SerializedName("Expiration_int")
    val expirationTime: Int = 0,
    @SerializedName("bucket")
    val bucket: String? = null,
    @SerializedName("rootPath")
    val rootPath: String? = null,
    @SerializedName("region_id")
    val regionId: String? = null,
)
