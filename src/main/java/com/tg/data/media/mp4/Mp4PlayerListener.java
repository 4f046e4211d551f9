package com.tg.data.media.mp4;

/**
 * What a local MP4 player tells about its file.
 */
public interface Mp4PlayerListener {
    /**
     * @return the file's length in milliseconds
     */
    long getDuration();
}
