/*
 * Passes each encoded MJPEG frame through ExoPlayer's SimpleDecoder without decoding it. decode
 * only hands the input ByteBuffer, timestamp and format on to the output buffer.
 * MjpegVideoRenderer then takes the bytes from supplementalData and does the JPEG decoding itself,
 * and it also supplies the output mode through setOutputMode.
 */
package com.tg.data.media.mjpeg;

import com.google.android.exoplayer2.decoder.DecoderException;
import com.google.android.exoplayer2.decoder.SimpleDecoder;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoDecoderInputBuffer;
import com.google.android.exoplayer2.video.VideoDecoderOutputBuffer;

import java.nio.ByteBuffer;

/**
 * Pass-through decoder: hands the encoded MJPEG frame data on to the output buffer.
 */
public final class MjpegDecoder extends
        SimpleDecoder<VideoDecoderInputBuffer, VideoDecoderOutputBuffer, DecoderException> {
    private static final String TAG = "MjpegDecoder";

    private int outputMode;

    protected MjpegDecoder(VideoDecoderInputBuffer[] inputBuffers,
                           VideoDecoderOutputBuffer[] outputBuffers) {
        super(inputBuffers, outputBuffers);
    }


    @Override
    protected DecoderException createUnexpectedDecodeException(Throwable error) {
        return new DecoderException("Unexpected decode error", error);
    }

    public void setOutputMode(int outputMode) {
        this.outputMode = outputMode;
    }

    @Override
    protected VideoDecoderInputBuffer createInputBuffer() {
        return new VideoDecoderInputBuffer(VideoDecoderInputBuffer.BUFFER_REPLACEMENT_MODE_NORMAL);
    }

    @Override
    protected VideoDecoderOutputBuffer createOutputBuffer() {
        // The release callback returns the buffer to this decoder's pool once the renderer has
        // finished with it.
        return new VideoDecoderOutputBuffer(buffer -> releaseOutputBuffer((VideoDecoderOutputBuffer) buffer));
    }

    @Override
    protected DecoderException decode(VideoDecoderInputBuffer inputBuffer, VideoDecoderOutputBuffer outputBuffer, boolean reset) {

        ByteBuffer inputData = Util.castNonNull(inputBuffer.data);
        // init stores inputData as the output's supplementalData, so the output refers to the same
        // ByteBuffer as the input and no bytes are copied; returning null tells SimpleDecoder the
        // decode succeeded.
        outputBuffer.init(inputBuffer.timeUs, outputMode, inputData);
        outputBuffer.format = inputBuffer.format;

        return null;
    }

    @Override
    public String getName() {
        return TAG;
    }
}
