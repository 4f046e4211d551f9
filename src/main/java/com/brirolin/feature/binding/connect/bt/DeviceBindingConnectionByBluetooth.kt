/*
 * Public entry point for Bluetooth binding. connect runs BluetoothConnect against one fixed
 * address, and send passes the writable service and characteristic found there, together with the
 * configuration, to BluetoothPost. sendAfterConnected chains the two so the configuration is sent
 * only after a successful connect, and destroy stops both.
 */
package com.brirolin.feature.binding.connect.bt

import android.content.Context
import androidx.core.util.Consumer
import com.brirolin.core.data.structure.Ret

/**
 * 功能：连接蓝牙设备，向蓝牙设备发送配网数据
 *
 * 1.连接蓝牙
 *   1) 连接异常，需要自动重连
 *   2) ReadResponse 异常，需要自动重连
 *   3) 耗时较长，需要在超时时间内达到上述两点之一
 *   4) 蓝牙连接成功但服务为空，则需要自动重连
 * 2.发送配网信息
 *   1) 耗时较小，如果 WriteResponse 异常，则自动重试
 */
class DeviceBindingConnectionByBluetooth(private val context: Context, private val bluetoothAddress: String) {

    companion object {
        const val TAG = "_DeviceBindingConnectionByBluetooth_"
    }

    private val connection = BluetoothConnect()
    private val post = BluetoothPost()

    private fun deliverResult(callback: Consumer<Ret>, ret: Ret) {
        callback.accept(ret)
    }

    fun connect(callback: Consumer<Ret>) {
        connection.callback = callback
        connection.connect(bluetoothAddress)
    }

    fun destroy() {
        connection.destroy()
        post.destroy()
    }

    fun isConnected(): Boolean {
        return connection.isConnected(bluetoothAddress)
    }

    /**
     * Fails at once with code 5 when no connected, writable characteristic is known. The non-null
     * assertions below rely on that check.
     */
    fun send(bindingConfiguration: String, callback: Consumer<Ret>) {
        if (!isConnected()) {
            callback.accept(Ret.error(5, "bluetooth not connected"))
            return
        }

        post.post(
            bindingConfiguration,
            connection.writeService!!,
            connection.writeCharacters!!,
            bluetoothAddress
        ) { ret ->
            deliverResult(callback, ret)
        }
    }

    fun sendAfterConnected(bindingConfiguration: String, callback: Consumer<Ret>) {
        connect { ret ->
            onConnected(bindingConfiguration, callback, ret)
        }
    }

    /**
     * A failed connect result is passed to the caller unchanged, so one callback receives either
     * the connect error or the send result.
     */
    private fun onConnected(
        bindingConfiguration: String,
        callback: Consumer<Ret>,
        ret: Ret
    ) {
        if (ret.success) {
            send(bindingConfiguration, callback)
        } else {
            callback.accept(ret)
        }
    }
}
