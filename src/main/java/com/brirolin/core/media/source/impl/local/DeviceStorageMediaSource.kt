/*
 * Plays recordings stored on the device from a point in time held in milliseconds, which starts at
 * local midnight of the current day and changes with each seek. startVideo gives the camera that
 * time and a listener, then sends the current speed again. The listener turns each reported part
 * timestamp from seconds into milliseconds and passes it to onReceiveNextPart. stopVideo detaches
 * that listener before stopping playback, so no part reports reach the consumer afterwards.
 */
package com.brirolin.core.media.source.impl.local

import androidx.core.util.Consumer
import com.brirolin.core.device.facade.DeviceFacade
import com.brirolin.core.media.source.impl.DeviceMediaSource
import com.brirolin.core.media.source.impl.Speed
import com.tg.appcommon.android.TGLog
import com.tg.data.media.OnICameraPlaybackListener
import java.util.Calendar
import java.util.Date

class DeviceStorageMediaSource(deviceFacade: DeviceFacade) : DeviceMediaSource(deviceFacade) {

    private companion object {
        const val TAG = "_MediaSource_Local_"
    }

    private var playbackTime: Long = todayStartMillis()
    /**
     * Receives the start of each new playback part in milliseconds; while it is null, reports are
     * dropped.
     */
    var onReceiveNextPart: Consumer<Long>? = null

    @Deprecated("Use onReceiveNextPart instead", replaceWith = ReplaceWith(".onReceiveNextPart = xxx"))
    fun observeOnNextPartStarted(onReceiveNextPart: Consumer<Long>) {
        this.onReceiveNextPart = onReceiveNextPart
    }

    /**
     * @param time 单位：毫秒
     */
    fun seek(time: Long) {
        TGLog.i(TAG, "[seek] $time")
        playbackTime = time
        deviceFacade.cameraDoNotUseMe?.let {
            if (it.isConnected) {
                // Frames buffered from the old position are discarded before video production is
                // enabled again.
                it.playback_clearBuffer()
            }
        }
        enableVideoProduce(true)
    }

    override fun setSpeed(speed: Speed) {
        super.setSpeed(speed)
        // With video disabled no command goes out; startVideo sends internalSpeed again once
        // playback begins.
        if (!videoEnabled) {
            TGLog.i(TAG, "[setSpeed] video not enabled.")
            return
        }

        // The multiplier itself (1, 2, 4); Camera.playback_speed turns it into the device's value.
        val speedValue = speed.toValue()

        deviceFacade.cameraDoNotUseMe?.let {
            if (it.isConnected) {
                deviceFacade.cameraDoNotUseMe?.playback_speed(speedValue)
                TGLog.i(TAG, "[setSpeed] instruction sent, speedValue = $speedValue")
            }
        }
    }

    override fun startAudio() {
        deviceFacade.cameraDoNotUseMe?.let {
            if (it.isConnected) {
                it.startAudio()
            }
        }
    }

    override fun startVideo() {
        deviceFacade.cameraDoNotUseMe?.let {
            if (it.isConnected) {
                // A time of zero or less starts nothing, not even the listener registration.
                if (playbackTime > 0) {
                    TGLog.i(TAG, "[startVideo] ")
                    // The listener is registered before the record request, so reports from this
                    // playback have a receiver.
                    it.setPlaybackListener(playbackListener)
                    it.playback_PlayRecord(playbackTime)
                    setSpeed(internalSpeed)
                }
            }
        }
    }

    override fun stopAudio() {
        if (deviceFacade.connected()) {
            deviceFacade.cameraDoNotUseMe?.stopAudio()
        }
    }

    override fun stopVideo() {
        if (deviceFacade.connected()) {
            TGLog.i(TAG, "[stopVideo] ")
            deviceFacade.cameraDoNotUseMe?.setPlaybackListener(null)
            deviceFacade.cameraDoNotUseMe?.playback_stopShow()
        }
    }

    override fun playType(): Int {
        return 3
    }

    private fun dispatchNextPart(time: Long) {
        // For example, a reported 90 seconds reaches the consumer as 90000 milliseconds.
        onReceiveNextPart?.accept(time * 1000)
    }

    private val playbackListener: OnICameraPlaybackListener = OnICameraPlaybackListener { // 时间戳，单位：秒
        dispatchNextPart(it)
    }

    private fun todayStartMillis(): Long {
        val calendar = Calendar.getInstance()
        calendar.time = Date()
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        return calendar.time.time
    }
}
