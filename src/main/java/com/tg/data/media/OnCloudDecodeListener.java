/*
 * CloudDecodeThread calls onCloudDecodeFileStart once a file decrypts, then one data callback per
 * frame. It calls onCloudDecodeFileError on a failed decrypt or a broken frame.
 */
package com.tg.data.media;

import com.tg.data.http.entity.AVFrames;

/**
 * Frames and file events of a CloudDecodeThread, called on its thread.
 */
public interface OnCloudDecodeListener {
    void onCloudDecodeVideoData(AVFrames avFrames);

    void onCloudDecodeAudioData(AVFrames avFrames);

    void onCloudDecodeFileStart();

    void onCloudDecodeFileError();
}
