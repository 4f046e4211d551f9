package com.brirolin.feature.binding.search

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.core.util.Consumer
import com.appbase.custom.base.UDPDevice
import com.brirolin.core.data.structure.Resp
import com.tg.network.socket.UDPLanSocket
import java.util.Collections

/**
 * Brirolin lan device search
 *
 * @property listener invoked with all results found so far.
 */
internal class DeviceBindingSearchLan(
    private val context: Context,
    private val listener: Consumer<Resp<List<String>>>
) : DeviceBindingSearch {
    private var stopped = false
    /**
     * Filled on the socket's thread and cleared by start on the caller's; the listener gets a copy.
     */
    private val foundDevices = Collections.synchronizedList(ArrayList<String>())
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Registered once at construction; the same socket is reused across start and stop.
     */
    private val socket = UDPLanSocket(context).also {
        it.setOnReceiveUDPSocketLister { udpDevice ->
            onUdpDevice(this, udpDevice)
        }
    }

    private fun onUdpDevice(self: DeviceBindingSearchLan, device: UDPDevice) {
        // Packets arriving after stop() are dropped.
        if (self.stopped) {
            return // not started
        }
        // A serial is added only once, and only in state 0.
        if (!self.foundDevices.contains(device.sn)) {
            if (device.state == 0) { // 空闲，可用于绑定
                self.foundDevices.add(device.sn)
            }
        }

        // Fires for every packet once anything is found, even with no new serial. Posted so the
        // listener runs on the main thread.
        if (self.foundDevices.size > 0) {
            mainHandler.post {
                notifyResult(self)
            }
        }
    }

    override fun start() {
        stopped = false
        // Each start begins with an empty result list.
        foundDevices.clear()
        socket.startUDPSocket()
        socket.startSearchDevice()
    }

    override fun stop() {
        stopped = true
        socket.stopUDPSocket()
    }

    private fun notifyResult(self: DeviceBindingSearchLan) {
        self.listener.accept(Resp.success(ArrayList(self.foundDevices)))
    }
}
