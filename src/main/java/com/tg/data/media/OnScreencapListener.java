/*
 * The flags report whether recording began and whether the file was saved; duration reports
 * progress in between.
 */
package com.tg.data.media;

/**
 * Progress of a recording made through VideoDecoder.recordStart and recordEnd.
 */
public interface OnScreencapListener {
    void recordStart(boolean started);

    void recordingUpdate(long duration);

    void recordEnd(boolean saved);
}
