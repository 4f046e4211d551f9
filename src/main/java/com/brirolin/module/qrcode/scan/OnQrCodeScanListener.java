/*
 * ZXingQrCodeRecognition calls it once per camera opening, with the decoded text.
 */
package com.brirolin.module.qrcode.scan;

public interface OnQrCodeScanListener {
    void onSuccess(String result);
}
