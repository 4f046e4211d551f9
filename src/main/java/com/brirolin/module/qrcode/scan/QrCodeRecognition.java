/*
 * In ZXingQrCodeRecognition, getView is null until onCreateView runs, and scanning needs both
 * onStart and a ready surface.
 */
package com.brirolin.module.qrcode.scan;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * A camera view that reads QR codes; QrCodeRecognitionView hosts it and forwards its lifecycle.
 */
public interface QrCodeRecognition {

    void onCreateView(Context context, AttributeSet attrs);

    View getView();

    void setOnQrCodeScanListener(OnQrCodeScanListener listener);

    void onStart();

    void onStop();

    void onDestroy();
}
