/*
 * Joins a device's access point and then posts the binding configuration to it, pairing
 * AccessPointConnect and AccessPointPost under one SSID fixed at construction. sendAfterConnected
 * chains the two steps: only a successful connect leads to send, and a failed connect goes
 * straight to the caller's callback.
 */
package com.brirolin.feature.binding.connect.ap

import android.content.Context
import androidx.core.util.Consumer
import com.brirolin.core.data.structure.Ret
import com.brirolin.feature.binding.constants.DeviceBindingError

class DeviceBindingConnectionByAccessPoint constructor(
    private val context: Context,
    private val apName: String
) {

    private var apPwd: String = ""
    private val accessPointConnect = AccessPointConnect(context)
    private val accessPointPost = AccessPointPost(context)

    fun connect(apPwd: String?, callback: Consumer<Ret>) {
        // The password is stored with null turned into an empty string so that send can pass it on
        // later; connect still receives the raw value.
        this.apPwd = apPwd ?: ""
        accessPointConnect.callback = callback
        accessPointConnect.connect(apName, apPwd)
    }

    fun destroy() {
        accessPointConnect.destroy()
        accessPointPost.destroy()
    }

    fun isConnected(): Boolean {
        return accessPointConnect.isConnected(apName)
    }

    fun send(bindingConfiguration: String, callback: Consumer<Ret>) {
        // The live Wi-Fi state is checked again here, so calling send after the network drops
        // gives ERROR_ACCESS_POINT_POST_FAILED.
        if (isConnected()) {
            accessPointPost.post(bindingConfiguration, apName, apPwd, callback)
        } else {
            callback.accept(Ret.error(DeviceBindingError.ERROR_ACCESS_POINT_POST_FAILED, "ap not connected"))
        }
    }

    fun sendAfterConnected(apPwd: String? = "", bindingConfiguration: String, callback: Consumer<Ret>) {
        this.connect(apPwd) {
            if (it.success) {
                this.send(bindingConfiguration, callback)
            } else {
                callback.accept(it)
            }
        }
    }

    fun sendAfterConnected(bindingConfiguration: String, callback: Consumer<Ret>) {
        sendAfterConnected(null, bindingConfiguration, callback)
    }

}
