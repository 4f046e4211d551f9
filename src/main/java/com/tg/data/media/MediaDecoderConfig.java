/*
 * Holds one shared instance, and its isUseFFmpegRecorder always answers false.
 */
package com.tg.data.media;

/**
 * Decoder settings shared by the media classes.
 */
public class MediaDecoderConfig {
    private static final MediaDecoderConfig INSTANCE = new MediaDecoderConfig();

    public static MediaDecoderConfig getInstance() {
        return INSTANCE;
    }

    /**
     * The scaling recorders need an FFmpeg build that this SDK does not carry, so recordings go
     * through the MP4 writer.
     */
    public boolean isUseFFmpegRecorder() {
        return false;
    }
}
