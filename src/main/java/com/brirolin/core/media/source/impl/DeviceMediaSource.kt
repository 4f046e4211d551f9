/*
 * Turns a device's camera stream into audio and video frames for MediaSource, and leaves the
 * actual start and stop work to subclasses. When audio or video is enabled, the source registers a
 * frame callback on the device camera, if there is one. It then connects the device, or starts the
 * stream if the device is already connected. When the device later reports a successful
 * connection, each stream that is still enabled is resumed. Incoming frames are dropped while
 * their stream is disabled, and video frames are also dropped unless they match the selected
 * camera index.
 */
package com.brirolin.core.media.source.impl

import androidx.core.util.Consumer
import com.brirolin.core.data.structure.Ret
import com.brirolin.core.device.facade.ConnectStatus
import com.brirolin.core.device.facade.DeviceFacade
import com.brirolin.core.device.facade.Status
import com.brirolin.core.media.source.MediaFrame
import com.brirolin.core.media.source.MediaSource
import com.tg.appcommon.android.TGLog
import com.tg.data.http.entity.AVFrames
import com.tg.data.media.OnICameraAVListener

abstract class DeviceMediaSource(val deviceFacade: DeviceFacade) : MediaSource() {

    /**
     * Camera index that video frames must match; both setCameraIndex and internalCameraIndex write
     * to this same field.
     */
    private var cameraIndex = 0
    protected var internalCameraIndex: Int
        get() = cameraIndex
        set(value) {
            cameraIndex = value
        }

    /**
     * Kept in a field so the same listener instance is the one passed to observeConnectStatus in
     * init.
     */
    private val connectStatusListener = Consumer<ConnectStatus> { handleConnectStatus(this, it) }

    /**
     * Audio frames pass through whenever audio is enabled. On both video paths, frames are
     * filtered by subType: with camera index 1, a frame whose subType is 0 is discarded.
     */
    private val internalDeprecatedFramesCallback = object : OnICameraAVListener {
        override fun receiveAudioData(avFrame: AVFrames?) {
            if (!isAudioProduceEnabled) {
                return
            }
            avFrame?.let { notifyAudioFrame(MediaFrame(it)) }
        }

        override fun receiveSubVideoData(avFrame: AVFrames?) {
            if (!isVideoProduceEnabled) {
                return
            }
            avFrame?.let {
                if (avFrame.subType == internalCameraIndex) {
                    notifyVideoFrame(MediaFrame(it))
                }
            }
        }

        override fun receiveVideoData(avFrame: AVFrames?) {
            if (!isVideoProduceEnabled) {
                return
            }
            avFrame?.let {
                if (avFrame.subType == internalCameraIndex) {
                    notifyVideoFrame(MediaFrame(it))
                }
            }
        }
    }

    fun setCameraIndex(index: Int) {
        cameraIndex = index
    }

    /**
     * Observation starts at construction, so a connect triggered by an enable call is later picked
     * up by handleConnectStatus.
     */
    init {
        deviceFacade.observeConnectStatus(connectStatusListener)
    }

    override fun enableAudioProduce(enable: Boolean) {
        super.enableAudioProduce(enable)
        TGLog.i(TAG, "[enableAudioProduce] $enable")
        if (enable) {
            // The handler is wrapped in a Consumer so the permission result, and not this method,
            // decides between starting and stopping.
            dispatchPermission(Consumer { handleAudioPermission(this, it) })
        } else {
            stopAudio()
        }
    }

    override fun enableVideoProduce(enable: Boolean) {
        super.enableVideoProduce(enable)
        TGLog.i(TAG, "[enableVideoProduce] $enable")
        if (enable) {
            dispatchPermission(Consumer { handleVideoPermission(this, it) })
        } else {
            stopVideo()
        }
    }

    /**
     * The consumer is invoked synchronously with a success result, so an enable call always goes
     * down the success branch of its handler.
     */
    private fun dispatchPermission(consumer: Consumer<Ret>) {
        consumer.accept(Ret.success())
    }

    protected abstract fun startAudio()
    protected abstract fun startVideo()
    protected abstract fun stopAudio()
    protected abstract fun stopVideo()

    companion object {
        @Deprecated("")
        const val TAG = "DeviceMediaSource_"

        private fun handleConnectStatus(
            receiver: DeviceMediaSource,
            status: ConnectStatus
        ) {
            TGLog.i(TAG, "[connect-status] status = ${status.status}")
            // Any status other than SUCCESS is only logged; nothing is resumed or stopped.
            if (status.status != Status.SUCCESS) {
                return
            }
            // Video and audio are checked independently, so with both enabled the callback
            // registration runs twice before each start.
            if (receiver.isVideoProduceEnabled) {
                TGLog.i(TAG, "[connect-status] resume video")
                receiver.deviceFacade.cameraDoNotUseMe?.registerCameraAVListener(receiver.internalDeprecatedFramesCallback)
                receiver.startVideo()
            }
            if (receiver.isAudioProduceEnabled) {
                TGLog.i(TAG, "[connect-status] resume audio")
                receiver.deviceFacade.cameraDoNotUseMe?.registerCameraAVListener(receiver.internalDeprecatedFramesCallback)
                receiver.startAudio()
            }
        }

        private fun handleVideoPermission(
            receiver: DeviceMediaSource,
            ret: Ret
        ) {
            TGLog.i(TAG, "[enableVideoTransport] permission $ret")
            if (ret.success) {
                // The callback is registered before connecting, so frames can arrive as soon as
                // the later connect-status handler starts the stream.
                receiver.deviceFacade.cameraDoNotUseMe?.registerCameraAVListener(receiver.internalDeprecatedFramesCallback)
                // When not connected, the video is not started here; handleConnectStatus starts it
                // once the status reaches SUCCESS.
                if (!receiver.deviceFacade.connected()) {
                    TGLog.i(TAG, "[enableVideoTransport] connect")
                    receiver.deviceFacade.connect()
                } else {
                    TGLog.i(TAG, "[enableVideoTransport] start video")
                    receiver.startVideo()
                }
            } else {
                receiver.stopVideo()
            }
        }

        private fun handleAudioPermission(
            receiver: DeviceMediaSource,
            ret: Ret
        ) {
            TGLog.i(TAG, "[enableAudioTransport] permission $ret")
            if (ret.success) {
                receiver.deviceFacade.cameraDoNotUseMe?.registerCameraAVListener(receiver.internalDeprecatedFramesCallback)
                // Mirrors the video path: if disconnected, audio is started later by
                // handleConnectStatus after a successful connection.
                if (!receiver.deviceFacade.connected()) {
                    TGLog.i(TAG, "[enableAudioTransport] connect")
                    receiver.deviceFacade.connect()
                } else {
                    TGLog.i(TAG, "[enableAudioTransport] start audio")
                    receiver.startAudio()
                }
            } else {
                receiver.stopAudio()
            }
        }
    }
}
