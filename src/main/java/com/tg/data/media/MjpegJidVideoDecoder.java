/*
 * Turns each incoming frame into a Bitmap through a native MjpegJid handle, then hands the
 * converted bytes to the parent's BitmapFactory decode. start() creates the handle after the
 * parent starts, and stop() destroys it after the parent stops. If there is no valid handle, or
 * the native call throws or yields no data, the original frame bytes are decoded instead.
 */
package com.tg.data.media;

import android.graphics.Bitmap;
import android.view.TextureView;

import com.brirolin.core.video.mjpeg.BmpPic;
import com.brirolin.core.video.mjpeg.MjpegJid;
import com.tg.data.http.entity.AVFrames;

public class MjpegJidVideoDecoder extends MjpegVideoDecoder {
    /**
     * A value of -1 means no native handle; create() only calls MjpegJid.create while it holds -1.
     */
    private long mJid = -1;
    private boolean isInit;

    public MjpegJidVideoDecoder() {
        super();
        isInit = false;
    }

    private void create() {
        if (mJid != -1) {
            return;
        }
        mJid = MjpegJid.create();
        if (mJid > 0) { //0 和 -1 初始化失败
            isInit = true;
        }
    }

    @Override
    protected boolean isPassTimestampThreshold(long timestamp) {
        return false;
    }

    @Override
    protected String getTag() {
        return "MjpegJid";
    }

    @Override
    protected Bitmap decodeByteArray(AVFrames avFrames) {
        if (isInit && mJid > 0) {
            try {
                byte data[] = avFrames.getData();
                // The native call gets the frame flags as well as the bytes, and it returns a
                // BmpPic whose data replaces the frame payload.
                BmpPic bmpPic = MjpegJid.decompressToBmp(mJid, avFrames.getFlags(), data, data.length);
                if (bmpPic != null && bmpPic.data != null) {
                    // The converted bytes are rewrapped with the original flags and timestamp, so
                    // the parent decodes them like any other frame.
                    return super.decodeByteArray(new AVFrames(avFrames.getFlags(), bmpPic.data, avFrames.getTimestamp()));
                }
            } catch (Exception ex) {
                // ignore
            }
        }
        // This fallback is reached when the handle is not ready, when the native result is empty,
        // or when it threw.
        return super.decodeByteArray(avFrames);
    }

    @Override
    public synchronized void initMediaSync(final TextureView textureView, final int nCodeId) {
        super.initMediaSync(textureView, nCodeId);
    }

    @Override
    public void start() {
        super.start();
        create();
    }


    @Override
    public void stop() {
        super.stop();
        // Only a handle above 0 is destroyed, and it is reset to -1 so the next start() can create
        // a fresh one.
        if (isInit && mJid > 0) {
            MjpegJid.destroy(mJid);
            isInit = false;
            mJid = -1;
        }
    }
}
