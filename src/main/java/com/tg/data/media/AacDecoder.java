/*
 * Decodes AAC audio frames into PCM with an Android MediaCodec set up for mono 8 kHz AAC-LC input
 * without ADTS headers. start or prepare must run before decode. decode queues one frame's bytes
 * into an input buffer, then drains every output buffer that is ready. Each decoded chunk
 * overwrites that same AVFrames' data and timestamp and is passed to the listener. stop stops and
 * releases the codec.
 */
package com.tg.data.media;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.tg.appcommon.android.TGLog;
import com.tg.data.http.entity.AVFrames;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AacDecoder {
    private onAacDecoderListener onAacDecoderListener;
    
    public interface onAacDecoderListener {
        void onDecoder(AVFrames frames);
    }

    public void setOnAacDecoderListener(AacDecoder.onAacDecoderListener onAacDecoderListener) {
        this.onAacDecoderListener = onAacDecoderListener;
    }

    /**
     * Returns the first offset in [start, end-4] where isHead matches, or -1. The loop stops 3
     * short of end so that isHead's read at offset+3 stays in bounds; for example, with end=10 it
     * checks offsets 0 to 6. Input shorter than 4 bytes always gives -1.
     */
    private int findHead(byte[] buffer, int start, int end) {
        while (start < end - 3) {
            if (isHead(buffer, start)) {
                break;
            } else {
                start += 1;
            }
        }
        if (start >= end - 3)
            return -1;
        return start;

    }

    /**
     * Compares the bytes at offset, offset+1 and offset+3; the byte at offset+2 is not checked.
     */
    private boolean isHead(byte[] buffer, int offset) {
        if (buffer[offset] == (byte) 0xFF && buffer[offset + 1] == (byte) 0xF1
                && buffer[offset + 3] == (byte) 0x80) {
            return true;
        }
        return false;
    }

    private MediaCodec mDecoder;

    /**
     * Ignores prepare's boolean result.
     */
    public  void start() {
        prepare();
    }

    public  void stop() {
        // Any exception from stop or release is printed and not rethrown. mDecoder is not reset to
        // null.
        try {
            if (mDecoder != null) {
                mDecoder.stop();
                mDecoder.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean prepare() {
        try {
            mDecoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC); //MIME

            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm"); //MIME
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1); // channel
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, 8000); // 采样率
            // Declares that input carries no ADTS headers, so the csd-0 buffer set below supplies
            // the codec configuration instead.
            format.setInteger(MediaFormat.KEY_IS_ADTS, 0);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            byte[] data = new byte[]{(byte) 0x15, (byte) 0x88};
            ByteBuffer csd = ByteBuffer.wrap(data);
            format.setByteBuffer("csd-0", csd);
            mDecoder.configure(format, null, null, 0);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        if (mDecoder == null) {
            return false;
        }
        mDecoder.start();
        return true;
    }

    /**
     * 解码
     */
    public void decode(AVFrames frame) {
        // These calls run outside the try, so decode requires a prepared, non-null decoder. The
        // buffer indices returned by dequeue index into these arrays.
        ByteBuffer[] inputBuffers = mDecoder.getInputBuffers();
        ByteBuffer[] outputBuffers = mDecoder.getOutputBuffers();
        // The header offset is only logged; the whole payload is queued from offset 0 regardless.
        int headFirstIndex = findHead(frame.getData(), 0, frame.getData().length);
        TGLog.d( "headFirstIndex " + headFirstIndex);
        try {
            // With timeout 0, the frame's bytes are dropped if no input buffer is free, but ready
            // output is still drained.
            int inputBufIndex = mDecoder.dequeueInputBuffer(0);
            if (inputBufIndex >= 0) {
                ByteBuffer inputBuf = inputBuffers[inputBufIndex];
                inputBuf.clear();
                inputBuf.put(frame.getData(), 0, frame.getData().length);
                TGLog.d( "InputBuffer >>> " + frame.getTimestamp());
                // The frame timestamp goes in as the presentation time and returns through
                // bufferInfo.presentationTimeUs.
                mDecoder.queueInputBuffer(inputBufIndex, 0, frame.getData().length, frame.getTimestamp(), 0);
            }

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            int outputBufferIndex = mDecoder.dequeueOutputBuffer(bufferInfo, 0);
            // The loop does not wait: any negative index, including the buffers-changed and
            // format-changed codes, ends it. Output from this input may therefore surface on a
            // later call.
            while (outputBufferIndex >= 0) {
                //可以用来保存解码后的数据
                ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                final byte[] chunk = new byte[bufferInfo.size];
                outputBuffer.get(chunk); // Read the buffer all at once
                outputBuffer.clear();

                // The same frame object is reused for every chunk, so a listener that keeps it
                // sees it overwritten by later chunks. After decode returns, it holds the last
                // chunk.
                frame.setData(chunk);
                frame.setTimestamp(bufferInfo.presentationTimeUs);

                if (onAacDecoderListener != null) {
                    onAacDecoderListener.onDecoder(frame);
                }
                // Each output buffer must be released back to the codec, or it stops producing
                // output.
                mDecoder.releaseOutputBuffer(outputBufferIndex, false);
                outputBufferIndex = mDecoder.dequeueOutputBuffer(bufferInfo, 0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
