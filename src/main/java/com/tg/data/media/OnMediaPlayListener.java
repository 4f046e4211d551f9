/*
 * Three callbacks take a timestamp: the first one played, each update and each cloud-play update.
 * The fourth takes whether play has started.
 */
package com.tg.data.media;

/**
 * Play state and position of a video decoder; times are the frames' timestamps.
 */
public interface OnMediaPlayListener {
    void onMediaPlayFirstTimestamp(long timestamp);

    void onMediaPlayUpdated(long timestamp);

    void onMediaCloudPlayUpdated(long timestamp);

    void onMediaPlayChanged(boolean isStart);
}
