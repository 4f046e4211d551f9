/*
 * CameraHub registers ZXingQrCodeRecognition::new, so each call gives a new recognizer.
 */
package com.brirolin.module.qrcode.scan;

public interface QrCodeRecognitionFactory {
    QrCodeRecognition newInstance();
}
