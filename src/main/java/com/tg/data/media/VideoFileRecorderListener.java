/*
 * An implementation is given a path and a format through begin, audio and video frames through the
 * write methods, and a call to end.
 */
package com.tg.data.media;

import com.tg.data.http.entity.AVFrames;

/**
 * A writer that VideoFileRecorder records through.
 */
public interface VideoFileRecorderListener {
    String getName();

    long begin(String path, int fmt);

    void end();

    int writeAudio(AVFrames frames);

    void writeVideo(AVFrames frames);
}
