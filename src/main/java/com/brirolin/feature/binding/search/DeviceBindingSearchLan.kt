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
            onUdpDevice(udpDevice)
        }
    }

    private fun onUdpDevice(device: UDPDevice) {
        // Packets arriving after stop() are dropped.
        if (stopped) {
            return // not started
        }
        // A serial is added only once, and only in state 0.
        if (!foundDevices.contains(device.sn)) {
            if (device.state == 0) { // 空闲，可用于绑定
                foundDevices.add(device.sn)
            }
        }

        // Fires for every packet once anything is found, even with no new serial. Posted so the
        // listener runs on the main thread.
        if (foundDevices.size > 0) {
            mainHandler.post {
                notifyResult()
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

    private fun notifyResult() {
        listener.accept(Resp.success(ArrayList(foundDevices)))
    }
}
