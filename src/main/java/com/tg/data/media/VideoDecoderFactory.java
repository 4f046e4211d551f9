/*
 * Maps a codec constant from AVFrames to a new decoder of the matching kind.
 */
package com.tg.data.media;

import com.tg.data.http.entity.AVFrames;

/**
 * Picks the video decoder for a frame's codec.
 */
public class VideoDecoderFactory {

    /**
     * H.264 and HEVC go through MediaCodec, MJPEG and IJPG through BitmapFactory; any other codec
     * gives null.
     */
    public static VideoDecoder create(int codec) {
        // Each call builds a new decoder. Nothing is cached, so two callers never share one.
        switch (codec) {
            case AVFrames.MEDIA_CODEC_VIDEO_H264:
            case AVFrames.MEDIA_CODEC_VIDEO_HEVC:
                return new DefaultVideoDecoder();
            case AVFrames.MEDIA_CODEC_VIDEO_MJPEG:
            case AVFrames.MEDIA_CODEC_VIDEO_IJPG:
                return new MjpegVideoDecoder();
            default:
                return null;
        }
    }
}
