/*
 * Sends a binding configuration string to a device over its access point.
 * DeviceBindingConfigurationParser splits the string into user id, Wi-Fi name, password and bind
 * token, which are passed to a new DeviceApNetworkConfigure. Its outcome is mapped to a Ret for
 * the callback.
 */
package com.brirolin.feature.binding.connect.ap

import android.content.Context
import androidx.core.util.Consumer
import com.brirolin.core.data.structure.Ret
import com.brirolin.feature.binding.prepare.DeviceBindingConfigurationParser
import com.brirolin.module.add.configure.DeviceApNetworkConfigure

class AccessPointPost(private val context: Context) {

    private var configure: DeviceApNetworkConfigure? = null

    fun destroy() {
        configure?.destroy()
    }

    fun post(bindingConfiguration: String, apName: String, apPwd: String?, callback: Consumer<Ret>?) {
        // Only one configure instance lives at a time; any earlier one is destroyed before it is
        // replaced.
        configure?.destroy()
        configure = DeviceApNetworkConfigure.create(
            context,
            DeviceBindingConfigurationParser.bindUserId(bindingConfiguration).toInt(),
            apName,
            apPwd,
            DeviceBindingConfigurationParser.bindWiFiName(bindingConfiguration),
            DeviceBindingConfigurationParser.bindWiFiPassword(bindingConfiguration),
            object : DeviceApNetworkConfigure.Callback {
                override fun onFailed(errorCode: Int) {
                    callback?.accept(Ret.error(errorCode, "failed to post binding configuration"))
                }

                override fun onSuccess(bindToken: String?) {
                    // The bind token passed to onSuccess is dropped, so callers only see success.
                    callback?.accept(Ret.success())
                }
            })
        configure?.setPresetBindToken(DeviceBindingConfigurationParser.bindToken(bindingConfiguration))
        configure?.send()
    }

}
