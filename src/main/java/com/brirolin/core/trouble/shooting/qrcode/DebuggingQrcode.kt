/*
 * Builds a square QR code bitmap holding the configured app id and user token, encrypted with
 * Encryption, and passes it to a Consumer as a Resp. The Context overload only opens
 * DebuggingQrcodeDisplayActivity, which calls back into the Consumer overload to get the bitmap.
 */
package com.brirolin.core.trouble.shooting.qrcode

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.text.TextUtils
import androidx.core.util.Consumer
import com.google.gson.JsonObject
import com.brirolin.base.toolkit.GlobalApplicationContext
import com.brirolin.core.backend.service.http.HttpConfigurations
import com.brirolin.core.data.structure.Resp
import com.brirolin.module.qrcode.scan.QrCodeBitmap

object DebuggingQrcode {

    fun create(context: Context) {
        val intent = Intent(context, DebuggingQrcodeDisplayActivity::class.java)
        context.startActivity(intent)
    }

    fun create(consumer: Consumer<Resp<Bitmap>>) {
        val appId: String? = HttpConfigurations.getInstance().appId
        val userToken: String? = HttpConfigurations.getInstance().userToken

        // Both values must be set before this runs; if either is null or empty, the consumer gets
        // an error with code -1 and no bitmap is built.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(userToken)) {
            consumer.accept(
                Resp.error(
                    -1,
                    "Need to finish SDK init and token configure first !"
                )
            )
            return
        }

        val resource: Resources = GlobalApplicationContext.application().resources
        // Screen width in pixels is used for both sides, so the code is a square as wide as the
        // display.
        val width: Int = resource.displayMetrics.widthPixels

        // 构造数据
        val jsonObj = JsonObject().apply {
            addProperty("app_id", appId)
            addProperty("access_token", userToken)
        }

        // 使用私有协议加密
        val encrypted: String = Encryption.encrypt(jsonObj.toString())

        // 生成二维码
        val bitmap: Bitmap = QrCodeBitmap.create(encrypted, width, width)
        consumer.accept(Resp.success(bitmap))
    }

}
