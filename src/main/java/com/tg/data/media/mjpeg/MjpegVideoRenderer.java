/*
 * Video renderer for ExoPlayer that draws MJPEG frames itself instead of using a codec.
 * createDecoder builds a pass-through MjpegDecoder and keeps it so that setDecoderOutputMode can
 * forward the mode. Each output buffer carries the raw JPEG bytes in supplementalData, which
 * renderOutputBufferToSurface decodes with BitmapFactory and paints onto the Surface through a
 * locked Canvas.
 */
package com.tg.data.media.mjpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Surface;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.RendererCapabilities;
import com.google.android.exoplayer2.decoder.DecoderException;
import com.google.android.exoplayer2.drm.ExoMediaCrypto;
import com.google.android.exoplayer2.video.DecoderVideoRenderer;
import com.google.android.exoplayer2.video.VideoDecoderInputBuffer;
import com.google.android.exoplayer2.video.VideoDecoderOutputBuffer;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.brirolin.base.toolkit.FileUtil;
import com.tg.appcommon.android.TGLog;

import java.nio.ByteBuffer;

public class MjpegVideoRenderer extends DecoderVideoRenderer {
    private static final String TAG = "MjpegVideoRenderer";

    /**
     * Set by createDecoder; null until the first decoder has been created.
     */
    private MjpegDecoder decoder;

    protected MjpegVideoRenderer(long allowedJoiningTimeMs, Handler eventHandler,
                                 VideoRendererEventListener eventListener, int maxDroppedFramesToNotify) {
        super(allowedJoiningTimeMs, eventHandler, eventListener, maxDroppedFramesToNotify);
    }

    @Override
    public String getName() {
        TGLog.d("MjpegVideoRenderer getName");
        return TAG;
    }

    @Override
    protected void renderOutputBufferToSurface(VideoDecoderOutputBuffer outputBuffer, Surface surface) throws DecoderException {
        TGLog.d("MjpegVideoRenderer renderOutputBufferToSurface ");
        ByteBuffer byteBuffer = outputBuffer.supplementalData;
        if (byteBuffer != null) {
            // Copies the buffer from index 0 through its capacity into a new array for
            // BitmapFactory.
            int size = byteBuffer.capacity();
            byte[] jpeg = new byte[size];
            byteBuffer.position(0);
            byteBuffer.get(jpeg);
            Paint paint = new Paint();
            FileUtil.writeFile("map.mp3", jpeg);
            Bitmap bitmap = BitmapFactory.decodeByteArray(jpeg, 0, size);
            // A null bitmap means the bytes did not decode as an image, and the frame is skipped
            // without drawing.
            if (bitmap != null) {
                // The frame is drawn at its own pixel size from the top-left corner, with no
                // scaling to the Surface, and the same rect is the locked region; for example, a
                // 640x480 JPEG locks and fills (0,0)-(640,480).
                Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                Canvas canvas = surface.lockCanvas(rect);
                // Drawing and posting happen under the Surface's monitor, so other code that locks
                // on the same object cannot interleave with them.
                synchronized (surface) {
                    canvas.drawBitmap(bitmap, null, rect, paint);
                    surface.unlockCanvasAndPost(canvas);
                }
            }
        }
    }

    @Override
    protected void setDecoderOutputMode(int outputMode) {
        // Before createDecoder has run there is no decoder, and the mode is dropped.
        if (decoder != null) {
            decoder.setOutputMode(outputMode);
        }
    }

    @Override
    public void setPlaybackSpeed(float currentPlaybackSpeed, float targetPlaybackSpeed) throws ExoPlaybackException {
        super.setPlaybackSpeed(currentPlaybackSpeed, targetPlaybackSpeed);
    }

    /*
     *  支持video
     * */
    @Override
    public int supportsFormat(Format format) throws ExoPlaybackException {
        // Any MIME type containing "audio" gets FORMAT_UNSUPPORTED_TYPE. Every other format,
        // including one with no MIME type, is reported as handled.
        if (format != null && !TextUtils.isEmpty(format.sampleMimeType)) {
            if (format.sampleMimeType.contains("audio")) {
                return FORMAT_UNSUPPORTED_TYPE;
            }
        }

        TGLog.d("MjpegVideoRenderer supportsFormat " + format.toString());

        // create packs the format-support value together with the library's default adaptive and
        // tunneling flags.
        return RendererCapabilities.create(FORMAT_HANDLED);
    }

    @Override
    protected MjpegDecoder createDecoder(Format format, ExoMediaCrypto mediaCrypto) throws DecoderException {
        TGLog.d("MjpegVideoRenderer createDecoder");
        int numInputBuffers = 4;
        int numOutputBuffers = 4;

        // SimpleDecoder fills the two four-slot arrays through createInputBuffer and
        // createOutputBuffer; the instance is kept for setDecoderOutputMode.
        decoder = new MjpegDecoder(
                new VideoDecoderInputBuffer[numInputBuffers], new VideoDecoderOutputBuffer[numOutputBuffers]);
        return decoder;
    }
}
