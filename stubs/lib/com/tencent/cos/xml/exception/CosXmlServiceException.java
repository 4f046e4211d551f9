/*
 * Stand-in for the Tencent COS Android SDK (com.tencent.cos.xml, com.tencent.qcloud.core), which no
 * registry serves: only the members TencentCloudOssHelper calls. Objects are downloaded over plain
 * HTTP (the loopback stand-ins speak no TLS) from the host the configuration names.
 */
package com.tencent.cos.xml.exception;

public class CosXmlServiceException extends Exception {
    private final int statusCode;

    public CosXmlServiceException(int statusCode, String errorCode) {
        super(statusCode + " " + errorCode);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Gives the status and message here, not COS's error code.
     */
    public String getErrorCode() {
        return getMessage();
    }
}
