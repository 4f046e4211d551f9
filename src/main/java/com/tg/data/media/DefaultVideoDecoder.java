/*
 * Implements the decode step of VideoDecoder with a MediaCodec that renders to a Surface made from
 * the TextureView. initMediaSync stores the codec id and the surface and starts the base class's
 * thread. The codec is then created on the first videoSync. Each videoSync feeds one frame and
 * renders every output buffer that is ready, updating the width and height on a format change.
 * stop releases the codec after the base class has stopped.
 */
package com.tg.data.media;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;
import android.view.TextureView;

import com.tg.appcommon.android.TGLog;
import com.tg.data.http.entity.AVFrames;

import java.nio.ByteBuffer;

/**
 * Decodes H.264 and HEVC frames with MediaCodec straight onto the TextureView's surface.
 */
public class DefaultVideoDecoder extends VideoDecoder {
    /**
     * MediaCodec timeouts are in microseconds, so this is 10 ms.
     */
    private static final long TIMEOUT_US = 10000;

    private MediaCodec codec;
    private Surface surface;
    private int mediaCodecId;
    private int videoWidth = 0;
    private int videoHeight = 0;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    @Override
    protected String getTag() {
        return "DefaultVideoDecoder";
    }

    @Override
    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public int getVideoHeight() {
        return videoHeight;
    }

    @Override
    public synchronized void initMediaSync(TextureView textureView, int codeId) {
        super.initMediaSync(textureView, codeId);
        SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
        // With no SurfaceTexture yet, the method returns without setting isInit or isStart, and no
        // thread is started.
        if (surfaceTexture == null) {
            return;
        }
        mediaCodecId = codeId;
        surface = new Surface(surfaceTexture);
        initThread();
        isInit = true;
        isStart = true;
        startVideo();
    }

    /**
     * The codec is made on the decode thread with the first frame, so it never blocks the caller.
     */
    private boolean prepareCodec() {
        if (codec != null) {
            return true;
        }
        // Any codec id other than HEVC is decoded as AVC.
        String mime = mediaCodecId == AVFrames.MEDIA_CODEC_VIDEO_HEVC ? MediaFormat.MIMETYPE_VIDEO_HEVC : MediaFormat.MIMETYPE_VIDEO_AVC;
        try {
            // The 1920 by 1080 size is only the configure format's. The real size is read from the
            // output format once the codec reports it.
            MediaFormat format = MediaFormat.createVideoFormat(mime, 1920, 1080);
            codec = MediaCodec.createDecoderByType(mime);
            codec.configure(format, surface, null, 0);
            codec.start();
            return true;
        } catch (Exception e) {
            TGLog.e(getTag(), "codec init failed " + e);
            // The codec is left null, so the next frame tries to create it again.
            codec = null;
            return false;
        }
    }

    @Override
    protected synchronized void videoSync(AVFrames frames) {
        if (frames.getData() == null || !prepareCodec()) {
            return;
        }
        try {
            // A frame that gets no input buffer within 10 ms is not queued to the codec, but
            // recordFile below still receives it.
            int inputIndex = codec.dequeueInputBuffer(TIMEOUT_US);
            if (inputIndex >= 0) {
                ByteBuffer buffer = codec.getInputBuffer(inputIndex);
                buffer.clear();
                // A frame larger than the input buffer throws here; the catch only logs it.
                buffer.put(frames.getData());
                // Frame timestamps are in ms and MediaCodec wants µs, so 1500 ms becomes
                // 1,500,000.
                codec.queueInputBuffer(inputIndex, 0, frames.getData().length, frames.getTimestamp() * 1000, 0);
            }
            int outputIndex = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_US);
            // The loop drains every ready output. It exits on any other negative index, such as
            // try-again-later.
            while (outputIndex >= 0 || outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat format = codec.getOutputFormat();
                    // These are the fields behind getVideoWidth and getVideoHeight, set before the
                    // listener is told.
                    videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
                    videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
                    if (formatChangedListener != null) {
                        formatChangedListener.onMediaFormatChanged();
                    }
                } else {
                    // Passing true renders the buffer onto the surface.
                    codec.releaseOutputBuffer(outputIndex, true);
                }
                // After the first dequeue, a zero timeout drains what is ready without waiting
                // again.
                outputIndex = codec.dequeueOutputBuffer(bufferInfo, 0);
            }
        } catch (Exception e) {
            TGLog.e(getTag(), "decode failed " + e);
        }
        // Every frame with data reaches recordFile, even after a decode error.
        recordFile(frames);
    }

    @Override
    protected boolean isIFrame(AVFrames frames) {
        return frames.isKeyFrame();
    }

    @Override
    public void stop() {
        super.stop();
        releaseCodec();
    }

    /**
     * Because this is synchronized, it waits for a videoSync in progress before stopping the
     * codec. Setting codec to null means a later videoSync would create a new one.
     */
    private synchronized void releaseCodec() {
        if (codec != null) {
            try {
                codec.stop();
                codec.release();
            } catch (Exception e) {
                TGLog.e(getTag(), "release failed " + e);
            }
            codec = null;
        }
    }
}
