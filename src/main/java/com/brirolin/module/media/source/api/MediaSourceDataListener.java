/*
 * Video and audio arrive on separate callbacks, each with its own AVFrames.
 */
package com.brirolin.module.media.source.api;

import com.tg.data.http.entity.AVFrames;

/**
 * Receives the frames of a MediaSource.
 */
public interface MediaSourceDataListener {

    void onReceiveVideoFrames(AVFrames frames);

    void onReceiveAudioFrames(AVFrames frames);
}
