/*
 * Builds the bind token, then the newline-joined configuration text, then its QR code bitmap, with
 * each helper's output feeding the next.
 */
package com.brirolin.module.add.wifi;

import android.graphics.Bitmap;

import com.brirolin.base.toolkit.StringUtils;
import com.brirolin.module.qrcode.scan.QrCodeBitmap;

/**
 * The configuration a device takes to join the user's Wi-Fi and bind to the user: four lines,
 * bind token, Wi-Fi name, Wi-Fi password and user id, also shown to the device's camera as a QR
 * code.
 */
public class DeviceWiFiConfiguration {

    private static final int BIND_TOKEN_LENGTH = 16;

    /**
     * A token of our own, for when the cloud gave none.
     */
    public static String createBindToken() {
        return StringUtils.getRandomStr(BIND_TOKEN_LENGTH);
    }

    public static String createWiFiConfig(String ssid, String password, String userId, String bindToken) {
        // The order is token, SSID, password, user id, so T, S, P and 7 give "T\nS\nP\n7"; string
        // concatenation turns a null argument into the text "null".
        return bindToken + "\n" + ssid + "\n" + password + "\n" + userId;
    }

    public static Bitmap createQrCode(String configuration, int width, int height) {
        return QrCodeBitmap.create(configuration, width, height);
    }
}
