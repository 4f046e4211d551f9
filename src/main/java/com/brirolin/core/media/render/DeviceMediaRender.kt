/*
 * Renders the video and audio frames a MediaSource pushes into a TextureView that can be attached
 * to and detached from a container. Frames arrive through two observer fields and are dropped
 * until the view has a parent. The first video frame with a nonzero codec creates the video
 * decoder, and the first accepted audio frame creates the audio decoder. Each decoder is created
 * once and then reused, and both are started and stopped as the surface comes and goes. The
 * surface listener and bindTextureViewToVideoDecoder tie the decoder to the surface, and
 * resizeInternal sizes the view from the video size, rotation and scale mode. Start and complete
 * notifications are posted to the main looper, driven by format changes, end frames and the
 * decoder's play-state callbacks.
 */
package com.brirolin.core.media.render

import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.core.util.Consumer
import com.brirolin.base.toolkit.address
import com.brirolin.base.toolkit.functions.Observer
import com.brirolin.core.media.source.MediaFrame
import com.brirolin.core.media.source.MediaSource
import com.brirolin.core.media.source.impl.Speed
import com.brirolin.module.media.play.render.ForceSizeTextureView
import com.tg.appcommon.android.TGLog
import com.tg.data.http.entity.AVFrames
import com.tg.data.media.AudioDecoder
import com.tg.data.media.MjpegVideoDecoder
import com.tg.data.media.OnMediaPlayListener
import com.tg.data.media.VideoDecoder
import com.tg.data.media.VideoDecoderFactory

/**
 *
 * A Device Media Render, To render the media frames that produced by source.
 *
 */
class DeviceMediaRender(
    val context: Context,
    val mediaSource: MediaSource
) {

    /**
     * Both callbacks are posted through callbackHandler on the main looper. onStart follows
     * postRenderStart, so it can fire more than once: on each format change and on the first frame
     * after an end frame.
     */
    interface RenderStatusObserver {
        /**
         *
         * 开始播放
         */
        fun onStart()

        /**
         *
         * 播放完成（IPC在多文件播放时可以知道）
         */
        fun onComplete()
    }

    private companion object {
        const val TAG = "DeviceMediaRender_"
        /**
         * Delay in milliseconds that postRenderStart waits before it notifies the first-frame
         * observer and onStart.
         */
        const val DELAY_ON_RENDER_NOTIFY = 200L
    }

    /**
     * The scale mode of device media render.
     */
    enum class ScaleMode {
        /**
         * With RATIO, resizeInternal fits the video's aspect ratio inside the parent's measured
         * size. With FILL it takes the parent's full measured size.
         */
        RATIO,
        FILL
    }

    /**
     * The rotation of the invoke direction of [setRotation].
     */
    enum class Rotation {
        /**
         * setRotation maps these to 0, 90, 180 and 270 degrees. With 90 or 270, resizeInternal
         * swaps the video width and height.
         */
        CW_0,
        CW_90,
        CW_180,
        CW_270
    }

    /**
     * The observer for first frame rendered.
     *
     * @see [observeFirstFrameRendered]
     */
    private var firstFrameRenderedObserver: Observer? = null

    /**
     * Public and nullable. It is read only when a posted callback runs, so it can be set after
     * playback starts.
     */
    var renderStatusObserver: RenderStatusObserver? = null

    /**
     * The position update consumer.
     */
    private var playPositionConsumer: Consumer<Any>? = null

    /**
     * The video size change consumer.
     */
    private var videoSizeConsumer: Consumer<Pair<Int, Int>>? = null

    /**
     * The video decoder is ready when first video frame arrived.
     */
    private var videoDecoder: VideoDecoder? = null

    /**
     * The audio decoder is ready when first audio frame arrived.
     */
    private var audioDecoder: AudioDecoder? = null

    /**
     * The rotation angle will be set to [textureView]'s [View.setRotation]
     *
     * @see View.setRotation
     */
    private var rotationDegrees = 0

    /**
     * The last nonzero codec seen in a video frame. bindTextureViewToVideoDecoder does nothing
     * while it is still 0.
     */
    private var codecId: Int = 0

    /**
     * Set to true when receive end-frame from [MediaSource]
     */
    private var endFrameReceived: Boolean = false

    /**
     * The texture view used for render video data.
     */
    private val textureView = ForceSizeTextureView(context)

    /**
     * The audio mode for audio decoder play audio data to audio track.
     */
    private var audioMode = AudioMode.MODE_NORMAL

    /**
     * The scale mode for render.
     * The default value is [ScaleMode.RATIO]
     */
    private var scaleMode = ScaleMode.RATIO

    /**
     * Takes the codec id from every accepted video frame. It gets decoded frames from both
     * decoders' onRecordFile callbacks, but only while it reports it is started.
     */
    private val deviceScreenRecord: DeviceScreenRecord = DeviceScreenRecord(context)

    /**
     * The flag of video render is enabled.
     */
    private var videoRenderEnabled = true

    /**
     * The flag of audio render is enabled.
     */
    private var audioRenderEnabled = true

    /**
     * Used for the delayed start notification in postRenderStart.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Also bound to the main looper. It carries only the RenderStatusObserver callbacks.
     */
    private val callbackHandler = Handler(Looper.getMainLooper())

    /**
     * Kept as fields so the same instances can be unobserved and observed again by the enable
     * methods and the surface listener.
     */
    private val videoFrameObserver: Consumer<MediaFrame> = Consumer<MediaFrame> {
        renderVideo(it)
    }

    private val audioFrameObserver: Consumer<MediaFrame> = Consumer<MediaFrame> {
        renderAudio(it)
    }

    /**
     * Filled from address() in init and used only to tag log lines.
     */
    private var address: String = ""

    /**
     * Mirrors the source's currentSpeed. renderVideo refreshes it, and renderAudio drops audio
     * unless it is Speed.x1.
     */
    private var speed = Speed.x1

    /**
     * The setter only stores the mode. createAudioDecoderOnce reads it once, so a change made
     * after the audio decoder exists does not reach that decoder.
     */
    var audioOutputChannel: AudioMode
        get() = audioMode
        set(value) {
            audioMode = value
        }

    init {
        address = address()
        TGLog.i(
            TAG,
            "[$address][init] mediaSource = $mediaSource"
        )
        // Observers are registered at once, but frames are ignored until the view is attached.
        // They leave the source with the view's surface and come back with a new one.
        mediaSource.observeVideoFrame(videoFrameObserver)
        mediaSource.observeAudioFrame(audioFrameObserver)
        // rotationDegrees is still 0 here, so the view starts unrotated.
        textureView.rotation = rotationDegrees.toFloat()
        textureView.surfaceTextureListener = createSurfaceTextureListener()
    }

    /**
     * Ties playback to the surface's lifetime. Available rebinds the decoder and resumes enabled
     * renders, and destroyed stops both decoders and leaves the source.
     */
    private fun createSurfaceTextureListener(): TextureView.SurfaceTextureListener {
        return object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(
                surface: SurfaceTexture,
                width: Int,
                height: Int
            ) {
                TGLog.i(TAG, "[$address][onSurfaceTextureAvailable] $width x $height")
                // The decoders stopped and the frame observers left with the last surface: binding
                // starts video again, and enabled renders observe the source again.
                if (audioRenderEnabled) {
                    // Null-safe because the audio decoder may not exist yet if no audio frame has
                    // been accepted.
                    audioDecoder?.start()
                    mediaSource.observeAudioFrame(audioFrameObserver)
                }
                if (videoRenderEnabled) mediaSource.observeVideoFrame(videoFrameObserver)
                // Succeeds only if the decoder exists and codecId is set. Otherwise
                // createVideoDecoderOnce binds later, once the first frame arrives.
                bindTextureViewToVideoDecoder()
            }

            override fun onSurfaceTextureSizeChanged(
                surface: SurfaceTexture,
                width: Int,
                height: Int
            ) {
                TGLog.i(TAG, "[$address][onSurfaceTextureSizeChanged] $width x $height")
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                // The video decoder is stopped, not cleared, so it can be started again when a new
                // surface arrives.
                videoDecoder?.stop()
                audioDecoder?.stop()
                // Without a view the render takes no frames, so a discarded render leaves the
                // source that outlives it.
                mediaSource.unObserveVideoFrame(videoFrameObserver)
                mediaSource.unObserveAudioFrame(audioFrameObserver)
                TGLog.i(TAG, "[$address][onSurfaceTextureDestroyed] ")
                return false
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
            }

        }
    }

    /**
     * Attach media render to  the dest container.
     *
     * @param parentView The wanted container.
     * @param layoutParams The layout params of media render.
     */
    fun attach(parentView: ViewGroup, layoutParams: ViewGroup.LayoutParams) {
        TGLog.i(TAG, "[$address] parent = $parentView")
        // A second attach without detach throws, so one render has at most one container.
        if (textureView.parent != null) throw IllegalStateException("textureView already attached")
        parentView.addView(textureView, layoutParams)
    }

    /**
     * Detach media render from the current container.
     *
     * @see attach
     */
    fun detach() {
        // Removing the view takes it off the window, which destroys its surface and runs
        // onSurfaceTextureDestroyed, so frames stop being observed.
        TGLog.i(TAG, "[$address] [detach] parent = ${textureView.parent}")
        (textureView.parent as? ViewGroup)?.removeView(textureView)
    }

    /**
     * Enable or disable audio rendering
     *
     * @param enable the flag of enable.
     */
    fun enableAudioRender(enable: Boolean) {
        TGLog.i(TAG, "[$address][enableAudioRender] $enable")
        // The flag is set first because renderAudio checks it on every frame.
        audioRenderEnabled = enable
        if (enable) {
            audioDecoder?.start()
            mediaSource.observeAudioFrame(audioFrameObserver)
        } else {
            // Does nothing to a decoder that does not exist yet. The flag alone then stops
            // createAudioDecoderOnce from being reached.
            audioDecoder?.stop()
            mediaSource.unObserveAudioFrame(audioFrameObserver)
        }
    }

    /**
     * Enable or disable video rendering
     *
     * @param enable the flag of enable.
     */
    fun enableVideoRender(enable: Boolean) {
        TGLog.i(TAG, "[$address][enableVideoRender] $enable")
        // Checked first in renderVideo and also by the surface listener before it observes video
        // again.
        videoRenderEnabled = enable
        if (enable) {
            videoDecoder?.start()
            mediaSource.observeVideoFrame(videoFrameObserver)
        } else {
            // Disabling clears the video decoder's data, where disabling audio stops its decoder
            // instead.
            videoDecoder?.clear()
            mediaSource.unObserveVideoFrame(videoFrameObserver)
        }
    }

    /**
     * Set the first frame rendered observer.
     */
    fun observeFirstFrameRendered(onFirstFrameRendered: Observer) {
        // Only one observer is held, and a later call replaces it. postRenderStart calls it.
        firstFrameRenderedObserver = onFirstFrameRendered
    }

    /**
     * Turns video then audio off, then video then audio on. This stops or clears each existing
     * decoder, restarts it, and re-registers both frame observers.
     */
    fun reset() {
        TGLog.i(TAG, "[$address][reset] ")
        enableVideoRender(false)
        enableAudioRender(false)
        enableVideoRender(true)
        enableAudioRender(true)
    }

    /**
     * Resize the render size.
     */
    fun resize() {
        (textureView.parent as? ViewGroup)?.let { parent ->
            parent.post(createResizeRunnable())
        } ?: TGLog.i(TAG, "[$address][resize] not attached")
    }

    /**
     *  Get device screen record.
     *
     *  @return This render's device screen record.
     */
    fun screenRecord(): DeviceScreenRecord = deviceScreenRecord

    /**
     * Get current screenshot.
     */
    fun screenshot(): Bitmap? {
        // Null unless a decoder exists, the view is attached and its surface is ready.
        if (videoDecoder == null || textureView.parent == null || !textureView.isAvailable) {
            return null
        }
        val videoWidth = videoDecoder?.videoWidth ?: 0
        val videoHeight = videoDecoder?.videoHeight ?: 0
        // The decoder reports no size until it has seen the video format, and a zero size cannot
        // make a bitmap.
        if (videoWidth <= 0 || videoHeight <= 0) return null
        TGLog.i(TAG, "[$address][screenshot] ")
        // The bitmap uses the video's own resolution, not the view's current size.
        return textureView.getBitmap(videoWidth, videoHeight)
    }

    /**
     * Set device media render rotation.
     *
     * @param rotation The wanted rotation.
     */
    fun setRotation(rotation: Rotation) {
        TGLog.i(TAG, "[$address] [setRotation] $rotation")
        // Stored in degrees because resizeInternal tests for 90 and 270 to decide whether to swap
        // the dimensions.
        rotationDegrees = when (rotation) {
            Rotation.CW_0 -> 0
            Rotation.CW_90 -> 90
            Rotation.CW_180 -> 180
            Rotation.CW_270 -> 270
        }
        textureView.rotation = rotationDegrees.toFloat()
        // Rotation changes which video side is the width, so the layout is worked out again.
        resize()
    }

    /**
     * Set Device Media Render [ScaleMode].
     *
     * @param mode The wanted mode
     */
    fun setScaleMode(mode: ScaleMode) {
        TGLog.i(TAG, "[$address][setScaleMode] $mode")
        this.scaleMode = mode
        // Takes effect through the posted resizeInternal. It does nothing if the render is not
        // attached.
        resize()
    }

    /**
     * Called only from renderVideo, when the source's current speed differs from the stored one.
     * It passes the new value to whichever decoders exist.
     */
    private fun setSpeed(speed: Speed) {
        TGLog.i(TAG, "[setSpeed] speed = $speed")
        this.speed = speed
        val playSpeed = speed.toValue()
        videoDecoder?.setSpeed(playSpeed)
        audioDecoder?.setSpeed(playSpeed)
    }

    /**
     * Rounds up to an even number: 607 becomes 608, 1080 stays 1080 and 0 stays 0.
     */
    private fun alignEven(length: Int) = ((length + 1) / 2) * 2

    private fun postRenderStart() {
        // The first-frame observer runs inside the delayed task. onStart is then posted again
        // through callbackHandler, so it runs after it.
        mainHandler.postDelayed({
            TGLog.i(TAG, "[$address][notifyRenderStart] ")
            firstFrameRenderedObserver?.onChanged()
            TGLog.i(TAG, "[$address][RenderStatusObserver] onStart")
            callbackHandler.post {
                renderStatusObserver?.onStart()
            }
        }, DELAY_ON_RENDER_NOTIFY)
    }

    /**
     * The checks go in order: enabled, attached, end frame, resumed after end, speed, codec. So an
     * end frame is recorded only while the render is enabled and attached.
     */
    private fun renderVideo(mediaFrame: MediaFrame) {
        if (!videoRenderEnabled) return
        if (textureView.parent == null) return
        // An end frame only marks completion and never reaches the decoder. It lets
        // onMediaPlayChanged report onComplete.
        if (mediaFrame.data.isEnd()) {
            endFrameReceived = true
            TGLog.i(TAG, "[$address][renderVideo] receive end-frame")
            return
        }
        // The first real frame after an end frame counts as a new start, so it posts the start
        // notification and clears the flag.
        if (endFrameReceived) {
            endFrameReceived = false
            TGLog.i(TAG, "[$address][renderVideo] new media frame arrived")
            postRenderStart()
        }
        // The speed is synced before decoding, so the decoders run at the source's speed before
        // they take this frame.
        if (mediaSource.currentSpeed() != speed) {
            TGLog.i(TAG, "[$address][renderVideo] update speed")
            setSpeed(mediaSource.currentSpeed())
        }
        val codec = mediaFrame.data.mediaCodec
        // A frame with codec 0 is dropped before codecId, the screen record and decoder creation
        // can see it.
        if (codec == 0) return
        codecId = codec
        deviceScreenRecord.setCodecId(codec)
        // Only the first usable codec picks the decoder type. Later codecs change codecId and the
        // screen record but not the decoder.
        createVideoDecoderOnce(codec)
        videoDecoder?.addVideo(mediaFrame.data)
    }

    /**
     * Posted to the parent so the resize runs on the main thread after pending layout work.
     */
    private fun createResizeRunnable() = Runnable {
        TGLog.i(TAG, "[$address][resize] invoke internal")
        resizeInternal()
    }

    /**
     * Worked example: 1920x1080 video, rotation 0, parent 1080x1920, RATIO. The ratio is 1.78 and
     * the fitted height is 607, so h becomes 607 and aligns to 608, with w at 1080. At rotation 90
     * the ratio is 0.5625, w and h stay 1080x1920, and the params become 1920x1080.
     */
    private fun resizeInternal() {
        TGLog.i(TAG, "[$address][resizeInternal] ")
        if (videoDecoder != null && textureView.parent != null) {
            val rotate = rotationDegrees == 90 || rotationDegrees == 270
            val width =
                if (rotate) videoDecoder!!.videoHeight else videoDecoder!!.videoWidth
            val height =
                if (rotate) videoDecoder!!.videoWidth else videoDecoder!!.videoHeight
            // The ratio uses the rotated dimensions, so it is the aspect ratio as it will appear
            // on screen.
            val ratio = (width * 1.0f) / height
            (textureView.parent as View).let { parent ->
                textureView.post {
                    // Read inside textureView.post so the parent has been measured by the time the
                    // values are used.
                    var w = parent.measuredWidth
                    var h = parent.measuredHeight
                    if (scaleMode == ScaleMode.RATIO) {
                        val layoutHeight = (w / ratio).toInt()
                        // Keeps the full width if the fitted height fits. Otherwise it keeps the
                        // full height and narrows the width to match.
                        if (h > layoutHeight) h = layoutHeight else w = (h * ratio).toInt()
                    }
                    w = alignEven(w)
                    h = alignEven(h)
                    val params = textureView.layoutParams
                    // The view's rotation is applied after layout, so at 90 or 270 the unrotated
                    // width must be the displayed height.
                    params.width = if (rotate) h else w
                    params.height = if (rotate) w else h
                    textureView.setCustomWidth(params.width)
                    textureView.setCustomHeight(params.height)
                    // An MJPEG decoder also gets the display size.
                    if (videoDecoder is MjpegVideoDecoder) {
                        (videoDecoder as MjpegVideoDecoder).setDispWidth(params.width)
                        (videoDecoder as MjpegVideoDecoder).setDispHeight(params.height)
                    }
                    textureView.layoutParams = params
                }
            }
        }
    }

    /**
     * Checks the same enabled and attached flags as video, and also drops all audio while playback
     * is not at Speed.x1.
     */
    private fun renderAudio(mediaFrame: MediaFrame) {
        if (!audioRenderEnabled) return
        if (textureView.parent == null) return
        if (speed != Speed.x1) return
        createAudioDecoderOnce()
        audioDecoder?.addAudio(mediaFrame.data)
    }

    /**
     * Synchronized with createVideoDecoderOnce on this render, so concurrent frames cannot both
     * create a decoder.
     */
    @Synchronized
    private fun createAudioDecoderOnce() {
        if (audioDecoder != null) {
            return
        }
        TGLog.i(TAG, "[$address][createAudioDecoderOnce] ")
        audioDecoder = AudioDecoder()
        // This path is reached only at x1, so it sets the normal speed.
        if (speed == Speed.x1) audioDecoder?.setSpeed(speed.toValue())
        // Audio reaches the screen record only while it is started.
        audioDecoder?.onRecordFile = androidx.core.util.Consumer { frame: AVFrames ->
            if (deviceScreenRecord.isStarted()) {
                deviceScreenRecord.appendAudio(frame)
            }
        }
        // The audio mode is read here once, when the decoder is created.
        audioDecoder?.setAudioPlayInCommunicationMode(audioMode == AudioMode.MODE_IN_COMMUNICATION)
        audioDecoder?.start()
    }

    @Synchronized
    private fun createVideoDecoderOnce(codec: Int) {
        if (videoDecoder != null) {
            return
        }
        // The codec from the first usable frame decides which decoder the factory makes.
        videoDecoder = VideoDecoderFactory.create(codec)
        videoDecoder?.let { decoder ->
            // A speed recorded before the decoder existed is applied now.
            decoder.setSpeed(speed.toValue())
            decoder.setPlayListener(object : OnMediaPlayListener {
                override fun onMediaPlayFirstTimestamp(pts: Long) {
                    TGLog.i(
                        TAG,
                        "[$address][onMediaPlayFirstTimestamp] $pts"
                    )
                }

                // Each position update goes to the position consumer and also drives audio sync
                // against the video's pts.
                override fun onMediaPlayUpdated(pts: Long) {
                    playPositionConsumer?.accept(pts)
                    audioDecoder?.setVideoSyncPts(pts)
                }

                override fun onMediaCloudPlayUpdated(pts: Long) {
                    TGLog.i(TAG, "[$address][onMediaCloudPlayUpdated] $pts")
                }

                override fun onMediaPlayChanged(isStart: Boolean) {
                    TGLog.i(TAG, "[$address][onMediaPlayChanged] $isStart")
                    // A stop counts as completion only after an end frame, so an ordinary pause or
                    // stop does not report onComplete.
                    if (!isStart && endFrameReceived) {
                        TGLog.i(TAG, "[$address][RenderStatusObserver] onComplete")
                        callbackHandler.post {
                            renderStatusObserver?.onComplete()
                        }
                    }
                }
            })
            decoder.start()
            // Binds at once if the surface is already available. Otherwise
            // onSurfaceTextureAvailable binds later.
            bindTextureViewToVideoDecoder()
            TGLog.i(TAG, "[$address][createVideoDecoderOnce] ")
            // A format change brings the real video size, so the layout is resized, the start is
            // posted and the size is reported.
            decoder.setFormatChangedListener {
                TGLog.i(TAG, "[$address][onFormatChanged] ")
                resize()
                postRenderStart()
                videoSizeConsumer?.accept(Pair(videoDecoder?.videoWidth ?: 0, videoDecoder?.videoHeight ?: 0))
            }
            decoder.onRecordFile = androidx.core.util.Consumer { frame: AVFrames ->
                if (deviceScreenRecord.isStarted()) {
                    deviceScreenRecord.appendVideo(frame)
                }
            }
        }
    }

    /**
     * Called both when the surface becomes available and when the decoder is created. Only the
     * later of the two finds every condition met and binds.
     */
    private fun bindTextureViewToVideoDecoder() {
        if (videoDecoder == null) {
            TGLog.i(TAG, "[$address][bindTextureViewToVideoDecoder] videoDecoder == null")
            return
        } else if (textureView.parent == null) {
            TGLog.i(TAG, "[$address][bindTextureViewToVideoDecoder] textureView.parent == null")
            return
        } else if (!textureView.isAvailable) {
            TGLog.i(
                TAG,
                "[$address][bindTextureViewToVideoDecoder] textureView.isAvailable == false"
            )
            return
        }

        // Checked last, after the view checks, and guarded even though createVideoDecoderOnce runs
        // only after a nonzero codec.
        if (codecId == 0) {
            TGLog.i(TAG, "[$address][bindTextureViewToVideoDecoder] codecId == 0")
            return
        }
        TGLog.i(TAG, "[$address][bindTextureViewToVideoDecoder] ")
        videoDecoder?.let { decoder ->
            decoder.initMediaSync(textureView, codecId)
            // The source's play type is passed to the decoder on every bind, so a rebind after a
            // new surface uses the current type.
            val play = mediaSource.playType()
            decoder.setPlayType(play)
        }
    }

}
