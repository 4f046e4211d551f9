/*
 * CameraHub.initSDK installs ZXingQrCodeBitmap, which takes width and height as pixels.
 */
package com.brirolin.module.qrcode.scan;

import android.graphics.Bitmap;

/**
 * Draws a text as a QR code of the given size; installed in QrCodeBitmap.
 */
public interface IQrCodeBitmap {
    Bitmap create(String content, int width, int height);
}
