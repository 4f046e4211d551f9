/*
 * Callbacks an object-storage helper calls when it is ready, for each fetched object, and on coded
 * or uncoded errors.
 */
package com.appbase.custom.oss;

/**
 * Results of an object-storage helper.
 */
public interface OnGetOssResultCallback {
    void onOssInitSuccess();

    /**
     * @param data the whole object
     * @param time the time or index the object was asked for
     */
    void onOssSuccess(byte[] data, long time);

    void onOssFailed(String error, int code);

    void onOssOtherError(String error);
}
