/*
 * Renders a binding configuration string as a QR code bitmap through DeviceWiFiConfiguration. It
 * returns null without rendering when the string is empty or either dimension is zero or negative.
 */
package com.brirolin.feature.binding.qrcode

import android.graphics.Bitmap
import android.text.TextUtils
import com.brirolin.module.add.wifi.DeviceWiFiConfiguration

object DeviceBindingQrcode {

    fun create(deviceBindingConfiguration: String, width: Int, height: Int): Bitmap? {
        if ((!TextUtils.isEmpty(deviceBindingConfiguration)) && (width > 0) && (height > 0)) {
            return DeviceWiFiConfiguration.createQrCode(
                deviceBindingConfiguration,
                width,
                height
            )
        }
        return null
    }
}
