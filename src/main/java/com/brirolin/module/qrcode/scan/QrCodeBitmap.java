/*
 * Static front that passes each create call to the IQrCodeBitmap last given to
 * setQrCodeBitmapImpl; impl starts null, so one must be set before create.
 */
package com.brirolin.module.qrcode.scan;

import android.graphics.Bitmap;

public class QrCodeBitmap {
    private static IQrCodeBitmap impl;

    public static Bitmap create(String content, int width , int height){
        return impl.create(content, width,  height);
    }


    public static void setQrCodeBitmapImpl(IQrCodeBitmap impl){
        QrCodeBitmap.impl = impl;
    }
}
