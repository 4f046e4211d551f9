/*
 * DefaultVideoDecoder calls this on an output format change, after updating the sizes behind
 * getVideoWidth and getVideoHeight.
 */
package com.tg.data.media;

/**
 * Called when a video decoder learns the video's size.
 */
public interface OnMediaFormatChangedListener {
    void onMediaFormatChanged();
}
