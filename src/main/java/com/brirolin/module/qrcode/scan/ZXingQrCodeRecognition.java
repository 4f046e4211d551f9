/*
 * Ties a SurfaceView's surface callbacks and the onStart/onStop lifecycle to one
 * android.hardware.Camera. The camera opens only while both "started" and "surface ready" hold,
 * and closes when either ends. The first decoded frame stops further frame callbacks, and the
 * preview keeps running until stop.
 */
package com.brirolin.module.qrcode.scan;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tg.appcommon.android.TGLog;

import java.io.IOException;

/**
 * Shows the back camera's preview and decodes its frames with zxing until one holds a QR code,
 * which goes to the listener once; onStart scans again.
 */
@SuppressWarnings("deprecation")
public class ZXingQrCodeRecognition implements QrCodeRecognition, SurfaceHolder.Callback, Camera.PreviewCallback {

    private static final String TAG = "ZXingQrCodeRecognition";

    /**
     * One reader is reused for every frame and reset after each attempt.
     */
    private final QRCodeReader reader = new QRCodeReader();
    private SurfaceView view;
    private Camera camera;
    private OnQrCodeScanListener listener;
    private boolean started = false;
    private boolean surfaceReady = false;

    @Override
    public void onCreateView(Context context, AttributeSet attrs) {
        view = new SurfaceView(context, attrs);
        // Surface events arrive through this object's callbacks, which set surfaceReady and open
        // or close the camera.
        view.getHolder().addCallback(this);
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void setOnQrCodeScanListener(OnQrCodeScanListener listener) {
        this.listener = listener;
    }

    @Override
    public void onStart() {
        started = true;
        openCamera();
    }

    @Override
    public void onStop() {
        started = false;
        closeCamera();
    }

    @Override
    public void onDestroy() {
        onStop();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        openCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        closeCamera();
    }

    private void openCamera() {
        // Both onStart and surfaceCreated call this, so whichever comes second opens the camera.
        // Because camera stays set, an onStart without an onStop does not re-arm scanning.
        if (!started || !surfaceReady || camera != null) {
            return;
        }
        try {
            // Camera.open gives null on a phone without a back camera. The NullPointerException
            // from the next line is then caught below, leaving camera null.
            camera = Camera.open();
            camera.setPreviewDisplay(view.getHolder());
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            TGLog.i(TAG, "[openCamera] failed: " + e);
            // Releases a camera that opened but failed later, so the next openCamera can try
            // again.
            closeCamera();
        }
    }

    private void closeCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        String text = decode(data, size.width, size.height);
        if (text != null) {
            camera.setPreviewCallback(null);
            if (listener != null) {
                listener.onSuccess(text);
            }
        }
    }

    /**
     * Reads the luminance plane of an NV21 preview frame.
     */
    private String decode(byte[] data, int width, int height) {
        // Takes the first width×height bytes, the Y plane, as the whole image, with no crop and no
        // mirroring.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            // No code was found in this frame; returning null lets the next frame be tried.
            return null;
        } finally {
            reader.reset();
        }
    }
}
