/*
 * Implementers get one call per frame, each holding a single AVFrames. The method called tells
 * which of the three streams it came from.
 */
package com.tg.data.media;

import com.tg.data.http.entity.AVFrames;

/**
 * Gets the frames a camera session receives: main and sub stream video, and audio.
 */
public interface OnICameraAVListener {

    void receiveVideoData(AVFrames frames);

    void receiveSubVideoData(AVFrames frames);

    void receiveAudioData(AVFrames frames);
}
