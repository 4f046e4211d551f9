/*
 * Has a single callback, which takes the next playback time as a long.
 */
package com.tg.data.media;

/**
 * Told where the device's record playback goes on next, in seconds.
 */
public interface OnICameraPlaybackListener {

    void receivePlaybackNext(long nextTime);
}
