/*
 * Java entry points to the native mp4core library. A writer is opened on a path with begin or
 * scaleBegin, and a decoder with decodeVideoStart that returns YuvPic frames. Each start call
 * returns a long handle that the write or decode calls take and the matching end call receives.
 * The byte-array audio overloads turn little-endian 16-bit PCM bytes into samples before calling
 * the native writers.
 */
package com.brirolin.core.video;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Mp4Core {

    public native static void init();

    public native static long begin(String path, int mediaType);

    public native static void end(long handle);

    public native static long scaleBegin(String path, int width, int height);

    public native static void scaleEnd(long mp4Handle);

    public native static int writeVideo(long mp4Handle, byte[] data, int len, long timestamp, int pictureType);

    /**
     * Media type codes passed to begin and decodeVideoStart.
     */
    public static final int MEDIATYPE_VIDEO_H264 = 1;
    public static final int MEDIATYPE_VIDEO_H265 = 13;
    public static final int MEDIATYPE_VIDEO_MJPEG = 12;
    public static final int MEDIATYPE_VIDEO_MPEG = 11;
    public static final int MEDIATYPE_VIDEO_IJPG = 10;

    public static final int MEDIATYPE_AUDIO_PCM = 52;
    public static final int MEDIATYPE_AUDIO_G711A = 2;
    public static final int MEDIATYPE_AUDIO_AAC = 59;

    public native static long decodeVideoStart(int mediaType);

    public native static YuvPic decodeVideo(long handle, byte[] data, int len);

    public native static void decodeVideoEnd(long handle);

    public native static int scaleWriteVideo(long mp4Handle, YuvPic pic, long timestamp);

    private native static int writeAudio(long mp4Handle, short[] data, int len, long timestamp);

    public native static int scaleWriteAudio(long mp4Handle, short[] data, int len, long timestamp);

    static {
        // Loads the native library when the class is first initialised, before any native method
        // can run.
        System.loadLibrary("mp4core");
    }

    public static int writeAudio(long mp4Handle, byte[] data, long timestamp) {
        // Two bytes make one sample, so a 1024-byte buffer gives 512 samples and an odd trailing
        // byte is dropped.
        int len = data.length / 2;
        short[] shorts = new short[len];
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                .get(shorts);
        return writeAudio(mp4Handle, shorts, len, timestamp);
    }

    public static int scaleWriteAudio(long mp4Handle, byte[] data, long timestamp) {
        int len = data.length / 2;
        short[] shorts = new short[len];
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                .get(shorts);
        return scaleWriteAudio(mp4Handle, shorts, len, timestamp);
    }
}
