/*
 * Holds one statically registered QrCodeRecognitionFactory; register must run before create, which
 * returns whatever that factory's newInstance gives.
 */
package com.brirolin.module.qrcode.scan;

public class QrCodeRecognitionHub {
    private static QrCodeRecognitionFactory factory;

    public static QrCodeRecognition create() {
        return factory.newInstance();
    }

    public static void register(QrCodeRecognitionFactory factory) {
        QrCodeRecognitionHub.factory = factory;
    }
}
