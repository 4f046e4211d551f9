/*
 * Overrides only getName; everything else it does comes from VideoFileBaseRecorder.
 */
package com.tg.data.media;

/**
 * Records through Mp4Core's MP4 writer at the frames' own size.
 */
public class VideoFileMp4WriterRecorder extends VideoFileBaseRecorder {
    @Override
    public String getName() {
        return "VideoFileMp4WriterRecorder";
    }
}
