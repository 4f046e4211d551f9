/*
 * A mutable holder: isSuccess tells whether content is the result or whether errorMsg and
 * errorCode describe a failure. toString prints content through its own toString.
 */
package com.brirolin.core.backend.service.response;

/**
 * One result of a device cloud call, as RxResponseTransform emits it.
 *
 * @param <K> content type
 */
public class RxResponse<K> {

    public boolean isSuccess;

    public K content;

    public String errorMsg;

    public int errorCode;

    @Override
    public String toString() {
        return "RxResponse{isSuccess=" + isSuccess + ", content=" + content + ", errorMsg='" + errorMsg
                + "', errorCode=" + errorCode + "}";
    }
}
