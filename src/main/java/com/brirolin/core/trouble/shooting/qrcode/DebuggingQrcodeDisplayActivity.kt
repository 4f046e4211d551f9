/*
 * Shows the debugging QR code on a screen with a transparent status bar. onCreate inflates the
 * layout, binds the image and close views, then asks DebuggingQrcode for the bitmap and either
 * displays it or shows a toast with the error. The close button simply finishes the activity.
 */
package com.brirolin.core.trouble.shooting.qrcode

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.brirolin.core.data.structure.Resp
import com.brirolin.core.trouble.shooting.R

class DebuggingQrcodeDisplayActivity : AppCompatActivity() {

    private lateinit var qrCodeIv: ImageView
    private lateinit var closeBtn: View

    private fun onCloseClicked(view: View) {
        this.finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_debugging_qr_code_show)
        supportActionBar?.hide()

        qrCodeIv = findViewById<ImageView>(R.id.qr_code_iv)!!
        closeBtn = findViewById<View>(R.id.close)!!
        closeBtn.setOnClickListener { onCloseClicked(it) }

        // create calls the consumer before it returns, so qrCodeIv must already be assigned at
        // this point, or showQrCodeResult would touch an uninitialized lateinit field.
        DebuggingQrcode.create { resp -> showQrCodeResult(resp) }

        // status bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = Color.TRANSPARENT
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }

        // set light mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and up this assignment replaces the flags set above: LAYOUT_STABLE is
            // dropped, full-screen layout is kept, and dark status-bar icons are added.
            window.decorView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        }
    }

    private fun showQrCodeResult(resp: Resp<Bitmap>) {
        // On failure the toast shows the Resp code and message, for example code -1 with the init
        // message when the app id or token is missing.
        if (resp.success) {
            qrCodeIv.setImageBitmap(resp.data)
        } else {
            Toast.makeText(
                this,
                "失败：${resp.code}, ${resp.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    }

}
