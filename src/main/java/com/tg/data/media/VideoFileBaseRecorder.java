/*
 * Passes recorder calls on to Mp4Core, keeping the handle that begin returns for later writes and
 * end.
 */
package com.tg.data.media;

import com.brirolin.core.video.Mp4Core;
import com.tg.data.http.entity.AVFrames;

public class VideoFileBaseRecorder implements VideoFileRecorderListener {
    private String TAG = VideoFileBaseRecorder.class.getSimpleName();

    /**
     * Handle from Mp4Core.begin; set to zero by end.
     */
    protected long recordIndex;

    protected int fmt;

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public long begin(String path, int fmt) {
        recordIndex = Mp4Core.begin(path, fmt);
        return recordIndex;
    }

    @Override
    public void end() {
        Mp4Core.end(recordIndex);
        recordIndex = 0;
    }

    @Override
    public int writeAudio(AVFrames frames) {
        return Mp4Core.writeAudio(recordIndex, frames.getData(), frames.getTimestamp());
    }

    @Override
    public void writeVideo(AVFrames frames) {
        // The timestamp is narrowed to int here, while writeAudio passes it unchanged.
        Mp4Core.writeVideo(recordIndex, frames.getData(), frames.getData().length, (int) frames.getTimestamp(), frames.getFlags());
    }
}
