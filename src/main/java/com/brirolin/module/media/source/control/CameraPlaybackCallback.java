/*
 * Each call carries one position as a long; nothing here sets how often it comes.
 */
package com.brirolin.module.media.source.control;

/**
 * Told the time, in ms, that device playback has reached.
 */
public interface CameraPlaybackCallback {
    void onReceiveNextTime(long nextMS);
}
