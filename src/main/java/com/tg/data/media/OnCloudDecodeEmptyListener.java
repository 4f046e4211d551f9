/*
 * CloudDecodeThread calls this on its own thread, after a file, when its queue is empty and it is
 * still running.
 */
package com.tg.data.media;

/**
 * Called when a CloudDecodeThread has decoded everything it was given.
 */
public interface OnCloudDecodeEmptyListener {
    void onCloudDecodeEmpty();
}
