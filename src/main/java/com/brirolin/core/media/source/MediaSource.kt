/*
 * Base class for audio and video producers: subclasses push frames through notifyVideoFrame and
 * notifyAudioFrame, which hand each frame synchronously to every registered Consumer while holding
 * that medium's own lock. Video and audio use separate locks for registration and delivery, so the
 * two streams do not block each other. The first video frame delivered also fires the single
 * first-frame Observer. The enable flags, the speed and the source-status listener are only stored
 * here, for subclasses to act on.
 */
package com.brirolin.core.media.source

import androidx.core.util.Consumer
import com.brirolin.base.toolkit.functions.Observer
import com.brirolin.core.data.structure.Ret
import com.brirolin.core.media.source.impl.Speed
import com.tg.appcommon.android.TGLog

/**
 * 媒体（音视频）来源
 */
open class MediaSource {

    /**
     * The notify methods never read these flags; whether disabled media is still produced is up to
     * subclasses.
     */
    protected var audioEnabled: Boolean = false
    protected var videoEnabled: Boolean = false

    val isAudioProduceEnabled get() = audioEnabled
    val isVideoProduceEnabled get() = videoEnabled


    open fun playType(): Int {
        return 0
    }

    /**
     * 视频帧观察者
     */
    private val videoFrameObservers = HashSet<Consumer<MediaFrame>>()

    /**
     * 音频帧观察者
     */
    private val audioFrameObservers = HashSet<Consumer<MediaFrame>>()

    /**
     * 视频帧数据锁
     */
    private val videoFrameLock = Object()

    /**
     * 音频帧数据锁
     */
    private val audioFrameLock = Object()

    /**
     * 首帧
     */
    protected var onFirstFrameDataReceived: Observer? = null
    /**
     * Starts true and is cleared by the first notifyVideoFrame. Because it is protected, a
     * subclass can set it back to true so the first-frame observer fires again; audio frames never
     * clear it.
     */
    protected var firstReceived = true

    protected var sourceObtainStatusListener: Consumer<Ret>? = null

    /**
     * 播放速度
     */
    protected var internalSpeed = Speed.x1

    fun currentSpeed() = internalSpeed

    open fun setSpeed(speed: Speed) {
        TGLog.i(TAG, "[setSpeed] ${speed}")
        this.internalSpeed = speed
    }

    open fun enableVideoProduce(enable: Boolean) {
        TGLog.i(TAG, "[enableVideoProduce] enable = $enable")
        videoEnabled = enable
    }

    open fun enableAudioProduce(enable: Boolean) {
        TGLog.i(TAG, "[enableAudioProduce] enable = $enable")
        audioEnabled = enable
    }

    /**
     * 通知视频帧数据已产生
     */
    protected fun notifyVideoFrame(frame: MediaFrame) {
        synchronized(videoFrameLock) {
            for (observer in videoFrameObservers) {
                observer.accept(frame)
            }
        }
        // Runs after every observer has received the frame, outside videoFrameLock.
        if (firstReceived) {
            onFirstFrameDataReceived?.onChanged()
        }

        firstReceived = false
    }

    /**
     * 通知音频帧数据已产生
     */
    protected fun notifyAudioFrame(frame: MediaFrame) {
        synchronized(audioFrameLock) {
            for (observer in audioFrameObservers) {
                observer.accept(frame)
            }
        }
    }

    /**
     * A listener that is already present is not added again, so one unObserveVideoFrame call
     * removes it.
     */
    fun observeVideoFrame(l: Consumer<MediaFrame>) {
        TGLog.i(TAG, "[observeVideoFrame] l = $l")
        synchronized(videoFrameLock) {
            if (videoFrameObservers.contains(l).not()) {
                videoFrameObservers.add(l)
            }
        }
    }

    fun unObserveVideoFrame(l: Consumer<MediaFrame>) {
        TGLog.i(TAG, "[unObserveVideoFrame] l = $l")
        synchronized(videoFrameLock) {
            if (videoFrameObservers.contains(l)) {
                videoFrameObservers.remove(l)
                TGLog.i(TAG, "[unObserveVideoFrame] removed: $l")
            }
        }
    }

    fun observeAudioFrame(l: Consumer<MediaFrame>) {
        TGLog.i(TAG, "[observeAudioFrame] l = $l")
        synchronized(audioFrameLock) {
            if (audioFrameObservers.contains(l).not()) {
                audioFrameObservers.add(l)
            }
        }
    }

    fun unObserveAudioFrame(l: Consumer<MediaFrame>) {
        TGLog.i(TAG, "[unObserveAudioFrame] l = $l")
        synchronized(audioFrameLock) {
            if (audioFrameObservers.contains(l)) {
                audioFrameObservers.remove(l)
                TGLog.i(TAG, "[unObserveAudioFrame] removed: $l")
            }
        }
    }

    /**
     * Only one first-frame observer is kept; a new call replaces the old one, and null clears it.
     */
    fun observeFirstFrameReceived(observer: Observer?) {
        TGLog.i(TAG, "[observeFirstFrameReceived] observer = $observer")
        onFirstFrameDataReceived = observer
    }

    /**
     * 观察媒体源获取状态
     */
    fun observeSourceObtainStatus(consumer: Consumer<Ret>?) {
        // The same single-slot rule applies here: the latest consumer replaces any earlier one.
        TGLog.i(TAG, "[observeSourceObtainStatus] consumer = $consumer")
        sourceObtainStatusListener = consumer
    }

    companion object {
        const val TAG = "_MediaSource_"
    }
}
