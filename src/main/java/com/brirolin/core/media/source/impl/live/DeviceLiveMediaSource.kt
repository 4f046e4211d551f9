/*
 * Drives a connected camera's live stream: channel, camera index and quality are stored here and
 * pushed to the camera when video starts. Later quality changes are also sent at once if the
 * camera is connected, and speed changes are ignored.
 */
package com.brirolin.core.media.source.impl.live

import com.brirolin.core.device.facade.DeviceFacade
import com.brirolin.core.media.source.impl.DeviceMediaSource
import com.brirolin.core.media.source.impl.Speed
import com.tg.app.camera.CameraCMDHelper
import com.tg.appcommon.android.TGLog

class DeviceLiveMediaSource(deviceFacade: DeviceFacade) : DeviceMediaSource(deviceFacade) {

    private companion object {
        const val TAG = "_MediaSource_Live_"
    }

    /**
     * This is only read when a command is sent, so a new channel takes effect on the next
     * startVideo or setQuality call.
     */
    private var videoChannel = 2
    private var quality: LiveQuality = LiveQuality.MAX

    fun setQuality(quality: LiveQuality) {
        this.quality = quality
        deviceFacade.cameraDoNotUseMe?.let {
            if (it.isConnected) {
                CameraCMDHelper(it).setStreamCtrlCMD(videoChannel, quality.asInstructionValue())
            }
        }
    }

    override fun setSpeed(speed: Speed) {
        TGLog.i(TAG, "[setSpeed] ignore")
    }

    fun setVideoChannel(channel: Int) {
        videoChannel = channel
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
                // An already running live stream is left untouched, so repeated calls don't reset
                // its channel, camera index or quality.
                if (!it.isRunningLiveVideo) {
                    TGLog.i(TAG, "[startVideo] internalVideoChannel = $videoChannel")
                    TGLog.i(TAG, "[startVideo] internalCameraIndex = $internalCameraIndex")
                    it.setVideoChannel(videoChannel)
                    it.setCameraIndex(internalCameraIndex)
                    it.startShow()
                    // The stored quality is sent after the show starts, so a quality chosen while
                    // disconnected is applied here.
                    CameraCMDHelper(it).setStreamCtrlCMD(videoChannel, quality.asInstructionValue())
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
            deviceFacade.cameraDoNotUseMe?.stopShow()
        }
    }

    override fun playType(): Int {
        return 2
    }
}
