/*
 * Decodes H.264 or HEVC frames with a platform software MediaCodec chosen by name, and hands each
 * decoded picture, copied plane by plane into a YuvPic, to a listener. Width, height and media
 * type must be set before initCodec, which builds and starts the codec. decode then feeds one
 * frame and drains every output ready at that moment, and release stops the codec.
 */
package com.tg.data.media;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;

import com.brirolin.core.video.Mp4Core;
import com.brirolin.core.video.YuvPic;
import com.tg.appcommon.android.TGLog;
import com.tg.data.http.entity.AVFrames;

import java.io.IOException;
import java.nio.ByteBuffer;

public class YuvDecoder  {
    private MediaCodec mCodec;
    private int width;
    private int height;
    private int mediatype;
    private String mimeType;
    private String TAG = "YuvDecoder";
    /**
     * One millisecond wait for each input or output dequeue.
     */
    private static final long DEFAULT_TIMEOUT_US = 1000;
    private YuvDecoderListener listener;
    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    public interface YuvDecoderListener {
        void decode(YuvPic yuvPic,long timestamp);
    }

    private void getYuvImage(Image image) {
        int format = image.getFormat();
        if (format != ImageFormat.YUV_420_888) {
            TGLog.e(TAG, "Format not support! only support YUV_420_888");
            return;
        }
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();

        TGLog.d(TAG, "yuvData>>>> imageWidth:" + imageWidth + " imageHeight:" + imageHeight + " getFormat:" + image.getFormat() + " Timestamp:" + image.getTimestamp());

        ByteBuffer ybuffer = image.getPlanes()[0].getBuffer();
        ByteBuffer ubuffer = image.getPlanes()[1].getBuffer();
        ByteBuffer vbuffer = image.getPlanes()[2].getBuffer();

        // Whole planes are copied, including any row padding, so the strides below tell the reader
        // where each row starts.
        int ySize = ybuffer.remaining();
        int uSize = ubuffer.remaining();
        int vSize = vbuffer.remaining();

        int yRowStride = image.getPlanes()[0].getRowStride();
        int yPixelStride = image.getPlanes()[0].getPixelStride();

        int uRowStride = image.getPlanes()[1].getRowStride();
        int uPixelStride = image.getPlanes()[1].getPixelStride();

        byte[] yuvY = new byte[ySize];
        byte[] yuvU = new byte[uSize];
        byte[] yuvV = new byte[vSize];
        ybuffer.get(yuvY);
        ubuffer.get(yuvU);
        vbuffer.get(yuvV);
        YuvPic pic = new YuvPic();
        pic.pY = yuvY;
        pic.pU = yuvU;
        pic.pV = yuvV;
        pic.height = imageHeight;
        pic.width = imageWidth;
        // Pixel count of the Y plane, for example 921600 for 1280 by 720.
        pic.bufferSize = imageWidth*imageHeight;
        // Samples per chroma row: a row stride of 1280 with a pixel stride of 2 (interleaved
        // chroma) gives 640, and a pixel stride of 1 gives the row stride itself.
        pic.uUVStride = (short) (uRowStride / uPixelStride);
        pic.uYStride = (short) yRowStride;
        if(listener != null){
            // Image timestamps are in nanoseconds, so dividing by 1000 gives back the microseconds
            // queued with the input buffer.
            listener.decode(pic,image.getTimestamp()/1000);
        }
    }

    public void decode(AVFrames frames) {
        try {
            int inputIndex = mCodec.dequeueInputBuffer(DEFAULT_TIMEOUT_US);
            // If no input buffer frees up within the timeout, this frame is not queued and is not
            // retried.
            if (inputIndex >= 0) {
                ByteBuffer buffer;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    buffer = mCodec.getInputBuffer(inputIndex);
                } else {
                    buffer = mCodec.getInputBuffers()[inputIndex];
                }
                if (buffer != null) {
                    buffer.clear(); // 必须清除之前的内容
                    byte[] data = frames.getData();
                    buffer.put(data, 0, data.length);
                    // 送解码器
                    mCodec.queueInputBuffer(inputIndex, 0, data.length, frames.getTimestamp(), 0);
                }
            }

            // 获取解码得到的图像数据
            int outputIndex = mCodec.dequeueOutputBuffer(bufferInfo, DEFAULT_TIMEOUT_US);
            // Negative results, such as try-again or a format change, end the drain until the next
            // call.
            while (outputIndex >= 0) {
                Image image = mCodec.getOutputImage(outputIndex);
                if (image != null) {
                    getYuvImage(image);
                }
                // The picture has already been copied out, so the buffer can go back to the codec;
                // false because nothing is rendered to a surface.
                mCodec.releaseOutputBuffer(outputIndex, false);
                outputIndex = mCodec.dequeueOutputBuffer(bufferInfo, DEFAULT_TIMEOUT_US);
            }
        } catch (Exception e) {
            // Any failure, including a null codec after a failed initCodec, is printed and the
            // frame is skipped.
            e.printStackTrace();
        }
    }

    public void initCodec() {
        try {
            mimeType = "video/avc";
            String codecName ="OMX.google.h264.decoder";
            // Every type other than H.265 gets the H.264 decoder.
            if (mediatype == Mp4Core.MEDIATYPE_VIDEO_H265) {
                mimeType = "video/hevc";
                codecName = "OMX.google.hevc.decoder";
            }
            mCodec = MediaCodec.createByCodecName(codecName);
            TGLog.i(TAG,"mediatype " + mimeType + " codecName " + codecName);
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(mimeType, width, height);
            // No surface is given, so decoded output stays in buffers readable through
            // getOutputImage.
            mCodec.configure(mediaFormat, null, null, 0);
            mCodec.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void release() {
        if (mCodec != null) {
            mCodec.stop();
            mCodec.release();
            mCodec = null;
        }
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setListener(YuvDecoderListener listener) {
        this.listener = listener;
    }

    public void setMediatype(int mediatype) {
        this.mediatype = mediatype;
    }

    public void setWidth(int width) {
        this.width = width;
    }

}
