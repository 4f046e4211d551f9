/*
 * Draws MJPEG frames onto a TextureView. initMediaSync wraps the view's SurfaceTexture in a
 * Surface, stores the display size and starts the parent's playback thread. videoSync decodes each
 * frame to a Bitmap and scales it into a rectangle chosen by displayMode. It then draws the Bitmap
 * through a locked canvas and passes the frame to recordFile. The first decoded frame fixes both
 * the reported video size and the recorder size. Subclasses can override decodeByteArray to change
 * how bytes become a Bitmap.
 */
package com.tg.data.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import com.tg.appcommon.android.TGLog;
import com.tg.data.http.entity.AVFrames;

public class MjpegVideoDecoder extends VideoDecoder {

    public static final int SIZE_STANDARD = 1;
    public static final int SIZE_BEST_FIT = 4;
    public static final int SIZE_FULLSCREEN = 8;

    public static final int POSITION_UPPER_LEFT = 9;
    public static final int POSITION_UPPER_RIGHT = 3;
    public static final int POSITION_LOWER_LEFT = 12;
    public static final int POSITION_LOWER_RIGHT = 6;

    private int displayMode = SIZE_STANDARD;

    /**
     * These stay 0 until the first decoded frame, which sets them once and triggers the
     * format-changed callback.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;

    public int IMG_WIDTH = 640;
    public int IMG_HEIGHT = 480;


    private PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
    private Bitmap bmp = null;
    private int dispWidth, dispHeight;
    private Surface mSurface;

    private Rect destRect(int bmpWidth, int bmpHeight) {
        int tmpx, tmpy;
        // In SIZE_STANDARD and SIZE_FULLSCREEN the whole display is filled, whatever the bitmap's
        // aspect ratio; any other mode returns null.
        if (displayMode == SIZE_STANDARD) {
            /* PictureSize.STANDARD: STRETCH TO FIT DST_SURFACE'S SIZE */
            tmpx = dispWidth;
            tmpy = dispHeight;
            return new Rect(0, 0, tmpx, tmpy);
        } else if (displayMode == SIZE_BEST_FIT) {
            /* PictureSize.BEST_FIT: FIT TO SRC_BITMAP AND CENTERED DISPLAY */
            /* calculate a scale value */
            float hRatio = (float) bmpWidth / bmpHeight;
            tmpx = dispWidth;
            tmpy = (int) (tmpx / hRatio);
            // The image is too tall at full width, so height is capped at the display height and
            // the width is recomputed from the ratio instead.
            if (tmpy > dispHeight) {
                tmpy = dispHeight;
                tmpx = (int) (tmpy * hRatio);
            }
            /* center the picture */
            int startx = (dispWidth / 2) - (tmpx / 2);
            int starty = (dispHeight / 2) - (tmpy / 2);
            return new Rect(startx, starty, startx + tmpx, starty + tmpy);
        } else if (displayMode == SIZE_FULLSCREEN) {
            /* PictureSize.FULLSCREEN: fill the whole surface */
            tmpx = dispWidth;
            tmpy = dispHeight;
            return new Rect(0, 0, tmpx, tmpy);
        }
        return null;
    }

    protected Bitmap decodeByteArray(AVFrames avFrames) {
        // BitmapFactory returns null for bytes it cannot decode, and videoSync then skips the
        // frame.
        return BitmapFactory.decodeByteArray(avFrames.getData(), 0, avFrames.getData().length);
    }
    
    private void initSurface(Surface surface, int width, int height, int nCodeId) {
        mSurface = surface;
        dispWidth = toEvenNumber(width);
        dispHeight = toEvenNumber(height);
        // The surface and display size are assigned before initThread and startVideo run, so
        // drawing has a target once playback starts.
        initThread();
        isInit = true;
        isStart = true;
        startVideo();
    }

    @Override
    public int getVideoHeight() {
        return videoHeight;
    }

    @Override
    public int getVideoWidth() {
        return videoWidth;
    }


    @Override
    public synchronized void initMediaSync(final TextureView textureView, final int nCodeId) {
        super.initMediaSync(textureView, nCodeId);
        TGLog.i(getTag(), "nCodeId " + nCodeId);
        SurfaceTexture surface = textureView.getSurfaceTexture();
        Surface s = new Surface(surface);
        initSurface(s, textureView.getWidth(), textureView.getHeight(), nCodeId);
    }

    @Override
    public void setDispHeight(int dispHeight) {
        this.dispHeight = toEvenNumber(dispHeight);
    }

    @Override
    public void setDispWidth(int dispWidth) {
        this.dispWidth = toEvenNumber(dispWidth);
    }


    @Override
    protected String getTag() {
        return "MjpegMedia";
    }

    @Override
    protected void videoSync(AVFrames avFrames) {

        Paint paint = new Paint();
        /**
         * Use BitmapFactory to decode the data
         */
        Bitmap bitmap = decodeByteArray(avFrames);
        if (bitmap != null) {
            // The target is recomputed on every frame, so setDispWidth/setDispHeight changes apply
            // from the next frame.
            Rect target = destRect(bitmap.getWidth(), bitmap.getHeight());
            if (videoWidth == 0) {
                videoWidth = bitmap.getWidth();
                videoHeight = bitmap.getHeight();
                if (formatChangedListener != null) {
                    formatChangedListener.onMediaFormatChanged();
                }
            }

            // The recorder size is likewise fixed by the first frame, while alignHeight is still 0.
            if (alignHeight == 0) {
                alignHeight = bitmap.getHeight();
                alignWidth = bitmap.getWidth();
                VideoFileRecorder.getInstance().setWidth(alignWidth);
                VideoFileRecorder.getInstance().setHeight(alignHeight);
            }

            Canvas c = null;
            try {
                // Locking only the target rectangle limits the dirty region to where the bitmap is
                // drawn.
                c = mSurface.lockCanvas(target);
                synchronized (mSurface) {
                    c.drawBitmap(bitmap, null, target, paint);
                }
                // Recording runs inside the try, so the canvas is still posted if recordFile
                // throws.
                recordFile(avFrames);

            } finally {
                // c stays null if lockCanvas threw, and then there is nothing to unlock.
                if (c != null) {
                    mSurface.unlockCanvasAndPost(c);
                }
            }
        }
    }

    @Override
    protected boolean isIFrame(AVFrames avFrames) {
        // Every MJPEG frame is a standalone JPEG image, so each one is reported as a key frame.
        return true;
    }

}
