/*
 * Plays back a device's cloud recording in 5-second pieces by downloading each piece from OSS and
 * decoding it into media frames. A download thread blocks on timeQueue, takes the next time into
 * seekTime and asks the OSS manager for the file at that time. The OSS callbacks then hand the
 * bytes to the decode thread and queue the following slot, while the decode callbacks turn audio
 * and video into MediaFrame events. Status events reach obtainStatusObserver on the main looper.
 * The expected order is setDataSource then seek, and seek only starts decoding once the device
 * query in init has supplied the decrypt key.
 */
package com.brirolin.core.media.source.impl.cloud

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import com.appbase.custom.oss.OnGetOssResultCallback
import com.google.gson.annotations.SerializedName
import com.brirolin.base.toolkit.DateUtil
import com.brirolin.base.toolkit.address
import com.brirolin.base.toolkit.asTime
import com.brirolin.core.data.structure.Ret
import com.brirolin.core.media.source.MediaFrame
import com.brirolin.core.media.source.MediaSource
import com.brirolin.module.camera.query.DeviceCoreQuery
import com.tg.appcommon.android.TGLog
import com.tg.data.http.entity.AVFrames
import com.tg.data.media.CloudDecodeThread
import com.tg.data.media.OnCloudDecodeEmptyListener
import com.tg.data.media.OnCloudDecodeListener
import com.tg.oss.OssMgr
import java.util.concurrent.LinkedBlockingQueue

class CloudStorageMediaSource(
    private val context: Context, private val deviceId: String
) : MediaSource() {

    companion object {
        const val TAG = "_MediaSource_Cloud_"

        // The error code for failing to download data from the OSS.
        const val ERROR_CODE_DOWNLOAD_ERROR = 1281

        const val ERROR_CODE_DECODE_ERROR = 1282
    }

    /**
     * Only decoded video frames whose subType equals this index are forwarded.
     */
    private var cameraIndex = 0
    private var ossMgr: OssMgr? = null
    private var ossReady: Boolean = false
    private var stopped: Boolean = false
    /**
     * Consecutive 404 failures; any OSS success or OSS init resets it to 0.
     */
    private var errorCount = 0
    /**
     * Written by the download thread each time it takes a queued time, and read on the main thread
     * by the status runnables, so events report the slot most recently taken.
     */
    private var seekTime = 0L
    private var dataSource: DataSource? = null
    private var decodeThread: CloudDecodeThread? = null
    private var downloadTask: ObtainLoopRunnable? = null
    private var downloadWorker: Thread? = null
    private var decodeWorker: Thread? = null
    private var decodeStarted = false
    private var ossError: Boolean = false
    private var address: String = ""
    /**
     * Posting offers through one handler lets seekInternal drop an offer that has not run yet;
     * offers already in timeQueue stay there.
     */
    private val seekHandler = Handler(Looper.getMainLooper())
    private val callbackHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the delayed end-frame post from onDecodeEmpty, so a later download success can cancel
     * it.
     */
    private val loopHandler = Handler(Looper.getMainLooper())
    private var deviceIdLong: Long = 0

    /**
     * Times in milliseconds waiting for the download loop; stop() clears it.
     */
    private val timeQueue = LinkedBlockingQueue<Long>()
    private var decryptKey: String = ""
    var obtainStatusObserver: ObtainStatusObserver? = null

    /**
     * The query fills deviceIdLong for constructing OssMgr and decryptKey for the decode thread;
     * until it succeeds both keep their empty defaults, and startDecodeThread refuses an empty
     * key.
     */
    init {
        address = address()
        TGLog.i(TAG, "[$address][$deviceId][init] ")

        // Query the Long type device id and the decrypt key of the device
        DeviceCoreQuery.querySingle(deviceId) {
            if (it.success) {
                it.data?.let {
                    // Have to get the Long type DeviceId to init the OSS, even deprecated ！
                    deviceIdLong = it.id ?: 0
                    decryptKey = it.decryptKey ?: ""
                    TGLog.i(TAG, "[$address][$deviceId][queryDeviceInfo] deprecatedDeviceIdTypeLong : $deviceIdLong")
                    TGLog.i(TAG, "[queryDeviceInfo] decryptKey : " + if (decryptKey.isEmpty()) "empty" else "***")
                }
            } else TGLog.i(TAG, "[$deviceId][queryDeviceInfo] failed to query deprecated Long type DeviceId : $it")
        }
    }

    override fun playType(): Int {
        return 1
    }

    /**
     * Each callback first checks ossReady, which stop() clears, so late results from a cancelled
     * manager are ignored.
     */
    private val ossListener: OnGetOssResultCallback = object : OnGetOssResultCallback {
        override fun onOssFailed(error: String?, code: Int) {
            // 当前已经被停止，OSS 仍然有数据返回
            if (!ossReady) return

            TGLog.i(TAG, "[$address][$deviceId][onOssFailed] $error, $code")

            // A 404 is counted, and only every third one in a row posts a single "File not found"
            // event; in every 404 or other failed case the loop still moves on to the next slot
            // through seekNext.
            if (404 == code) {
                errorCount++
                if (errorCount >= 3) {
                    errorCount = 0
                    TGLog.i(
                        TAG,
                        "[$address][" + deviceId + "][ObtainStatusObserver] onError: File not found for 3 times, " + seekTime.asTime()
                    )

                    callbackHandler.post(fileNotFoundRunnable)
                }
            } else {
                val message = if (TextUtils.isEmpty(error)) "download failed ($code)" else "$code, $error"

                TGLog.i(
                    TAG,
                    "[$address][" + deviceId + "][ObtainStatusObserver] onError: " + message + ", " + seekTime.asTime()
                )

                callbackHandler.post {
                    obtainStatusObserver?.onError(seekTime, ERROR_CODE_DOWNLOAD_ERROR, message)
                }
            }

            // Skips the failed slot so one missing piece does not stall playback.
            seekNext()
        }

        override fun onOssInitSuccess() {
            TGLog.i(TAG, "[$address][$deviceId][onOssInitSuccess] ")
            errorCount = 0
            ossReady = true
            ossMgr?.initErrorCount()

            // Re-queues seekTime, the time the loop dropped while the manager was not yet ready,
            // so that slot is requested again now.
            seekInternal(seekTime)
        }

        // Unlike onOssFailed this does not call seekNext, so nothing new is queued and downloading
        // waits until the next seek or restart.
        override fun onOssOtherError(error: String?) {
            // 当前已经被停止，OSS 仍然有数据返回
            if (!ossReady) return

            TGLog.i(TAG, "[$address][$deviceId][onOssOtherError] $error")
            ossError = true

            val message = if (TextUtils.isEmpty(error)) "download failed (-1)" else "$error"

            TGLog.i(
                TAG,
                "[$address][" + deviceId + "][ObtainStatusObserver] onOssFailed , $message, " + seekTime.asTime()
            )

            callbackHandler.post {
                obtainStatusObserver?.onError(seekTime, ERROR_CODE_DOWNLOAD_ERROR, message)
            }
        }

        override fun onOssSuccess(buf: ByteArray?, time: Long) {
            // 当前已经被停止，OSS 仍然有数据返回
            if (!ossReady) return
            errorCount = 0
            ossMgr?.initErrorCount()

            // Cancels a pending end frame from onDecodeEmpty because more data is arriving.
            loopHandler.removeCallbacksAndMessages(null)
            decodeThread?.addData(buf)
            ossError = false
            TGLog.i(TAG, "[$address][$deviceId][onOssSuccess] size = ${buf?.size}")

            TGLog.i(
                TAG,
                "[$address][" + deviceId + "][ObtainStatusObserver] onSuccess , " + seekTime.asTime()
            )

            callbackHandler.post(downloadSuccessRunnable)
            seekNext()
        }
    }

    private val decodeListener: OnCloudDecodeListener =
        object : OnCloudDecodeListener {
            override fun onCloudDecodeAudioData(avFrames: AVFrames?) {
                if (!audioEnabled) {
                    return
                }
                avFrames?.let {
                    notifyAudioFrame(MediaFrame(it))
                }
            }

            override fun onCloudDecodeFileError() {
                TGLog.i(TAG, "[$address][$deviceId][onCloudDecodeFileError] ")

                TGLog.i(
                    TAG,
                    "[$address][" + deviceId + "][ObtainStatusObserver] onError: " + "Decode failed"
                )

                callbackHandler.post {
                    obtainStatusObserver?.onError(seekTime, ERROR_CODE_DECODE_ERROR, "Decode failed")
                }
            }

            override fun onCloudDecodeFileStart() {
                TGLog.i(TAG, "[$address][$deviceId][onCloudDecodeFileStart] ")
            }

            override fun onCloudDecodeVideoData(avFrames: AVFrames?) {
                if (!videoEnabled) {
                    return
                }
                avFrames?.let {
                    // Drops the frame by returning from the callback when it belongs to another
                    // camera index.
                    it.subType == cameraIndex || return

                    notifyVideoFrame(MediaFrame(it))
                }
            }
        }

    private val emptyListener = OnCloudDecodeEmptyListener {
        onDecodeEmpty()
    }

    private fun notifyEndFrame() {
        TGLog.i(TAG, "[$address][$deviceId][End-Frame-Handler] invoke ...")
        TGLog.i(
            TAG,
            "[$address][" + deviceId + "][ObtainStatusObserver] create " + "END-FRAME"
        )
        notifyVideoFrame(MediaFrame.End())
    }

    /**
     * Returns false without queueing when OSS is not ready, no data source is set, or the next
     * slot would pass the end; at the end it posts onComplete instead.
     */
    private fun seekNext(): Boolean {
        if (!ossReady) {
            TGLog.i(TAG, "[$address][$deviceId][seekNext] skip, oss not ready")
            return false
        }
        dataSource ?: return false
        if (isReachedEnd()) {
            TGLog.i(TAG, "[$address][" + deviceId + "][seekNext] " + "reach the end of data-source.")
            TGLog.i(
                TAG,
                "[$address][" + deviceId + "][ObtainStatusObserver] onComplete"
            )

            callbackHandler.post(completeRunnable)
            return false
        }
        // Slots are 5000 ms apart, matching the step checked in isReachedEnd.
        seekInternal(seekTime + 5 * 1000L)
        return true
    }

    /**
     * Guarded by decodeStarted so a restart creates one decode thread; on an empty key it reports
     * an error and returns, yet restartThread still starts the download thread.
     */
    private fun startDecodeThread() {
        if (decodeStarted) return

        if (TextUtils.isEmpty(decryptKey)) {
            TGLog.i(TAG, "[$address][$deviceId][startDecodeThread] failed, decryptKey empty")
            sourceObtainStatusListener?.let {
                it.accept(Ret.error(-1, "empty decryptKey"))
            }
            return
        }

        decodeThread = CloudDecodeThread().apply {
            setListener(decodeListener)
            setEmptyListener(emptyListener)
            setDesKey(decryptKey)
            resume()
        }
        decodeWorker = Thread(decodeThread!!).apply { start() }
        TGLog.i(TAG, "[$address][$deviceId][startDecodeThread] ")
        decodeStarted = true
    }

    private fun startDownloadThread() {
        TGLog.i(TAG, "[$address][$deviceId][startDownloadThread] ")
        downloadTask = ObtainLoopRunnable().apply { setRunning(true) }
        downloadWorker = Thread(downloadTask!!).apply { start() }
    }

    /**
     * Synchronized because it is reached from several public entry points. Clearing ossReady and
     * nulling ossMgr makes the loop build a fresh OssMgr on its next time, since "" no longer
     * matches the ossId.
     */
    @Synchronized
    private fun stop() {
        TGLog.i(TAG, "[$address][$deviceId][stop] ")
        stopped = true
        stopDownloadThread()
        stopDecodeThread()
        ossReady = false

        decodeThread?.clearData()
        ossMgr?.onCancelTask()
        ossMgr?.onDestroy()

        timeQueue.clear()

        ossMgr = null
    }

    /**
     * Stops the decode task and interrupts its worker; runCatching keeps a failed interrupt from
     * propagating out of stop().
     */
    private fun stopDecodeThread() {
        TGLog.i(TAG, "[$address][$deviceId][stopDecodeThread] ")
        decodeThread?.apply {
            clearData()
            stop()
        }
        decodeWorker?.runCatching {
            if (!isInterrupted) {
                interrupt()
            }
        }
        decodeStarted = false
    }

    private fun stopDownloadThread() {
        TGLog.i(TAG, "[$address][$deviceId][stopDownloadThread] ")
        // Clearing running before the interrupt matters: the interrupt wakes the blocking take,
        // and the loop then sees running false and exits instead of continuing.
        downloadTask?.setRunning(false)
        downloadWorker?.runCatching {
            if (!isInterrupted) {
                interrupt()
            }
        }
    }

    override fun enableAudioProduce(enable: Boolean) {
        super.enableAudioProduce(enable)

        TGLog.i(TAG, "[$address][$deviceId][enableAudioProduce] $enable")
        // Stops everything once both audio and video are off. When one is re-enabled after a stop,
        // it restarts from the current seekTime; stopped starts false, so enabling alone never
        // starts threads before a first stop.
        if (!videoEnabled && !audioEnabled) {
            stop()
        } else {
            if (stopped) {
                restartThread()
            }
        }
    }

    override fun enableVideoProduce(enable: Boolean) {
        super.enableVideoProduce(enable)
        TGLog.i(TAG, "[$address][$deviceId][enableVideoProduce] $enable")

        if (!videoEnabled && !audioEnabled) {
            stop()
        } else {
            if (stopped) {
                restartThread()
            }
        }
    }

    fun seek(time: Long) {
        TGLog.i(TAG, "[$address][$deviceId][seek] time = $time")
        TGLog.i(TAG, "[$address][$deviceId][seek] time.format = ${time.asTime()}")

        val ds = dataSource
        if (ds == null) {
            TGLog.i(TAG, "[$address][$deviceId][seek] make sure call \"setCloudIndex()\" first")
            sourceObtainStatusListener?.let {
                it.accept(Ret.error(-1, "make sure you call \"setDataSource()\" first"))
            }
            return
        }
        // Accepts times in [startTime, endTime); a null bound counts as 0, so a source without an
        // end time rejects every seek.
        if (time < (ds.startTime ?: 0) || time >= (ds.endTime ?: 0)) {
            TGLog.i(TAG, "[$address][$deviceId][seek] time not valid")

            sourceObtainStatusListener?.let {
                it.accept(Ret.error(-1, "time not valid within data source"))
            }
            return
        }

        firstReceived = false
        restartThread()
        val s = time / 1000L
        // Align to a 5 second slot, starting 3 seconds earlier
        val fixTime = (s - s % 5 - 3) * 1000L

        TGLog.i(TAG, "[$address][$deviceId][seek] fixTime.format = ${fixTime.asTime()}")

        seekInternal(fixTime)
    }

    fun setCameraIndex(index: Int) {
        TGLog.i(TAG, "[$address][$deviceId][setCameraIndex] index = $index")
        this.cameraIndex = index
    }

    /**
     * Stores a copy of the three fields, notifies observers with the argument, and stops all work;
     * a seek is needed afterwards to restart.
     */
    fun setDataSource(dataSource: DataSource) {
        TGLog.i(TAG, "[$address][$deviceId][setDataSource] source = $dataSource")
        this.dataSource = DataSource(dataSource.startTime, dataSource.endTime, dataSource.ossId)
        TGLog.i(TAG, "[$address][$deviceId][setDataSource] current = ${this.dataSource}")
        TGLog.i(
            TAG,
            "[$address][" + deviceId + "][setDataSource] current.start = " + this.dataSource?.startTime?.let { it.asTime() }
        )
        TGLog.i(
            TAG,
            "[$address][" + deviceId + "][ObtainStatusObserver] onDataSourceChanged."
        )

        callbackHandler.post { notifyObtainStatus(dataSource) }
        stop()
    }

    /**
     * Order matters: stop() tears down threads, manager and queue before fresh threads start, and
     * stopped is cleared so the enable methods will not restart again.
     */
    private fun restartThread() {
        TGLog.i(TAG, "[$address][$deviceId][restartThread]")
        stop()
        startDecodeThread()
        startDownloadThread()
        stopped = false
        // stop() cleared the queue, so the loop goes on from the current time; a seek replaces it.
        seekInternal(seekTime)
    }

    /**
     * Example: endTime 100_000 and seekTime 95_000 give 100_000 >= 100_000, so the slot at 95_000
     * is the last one and no further slot is queued.
     */
    private fun isReachedEnd(): Boolean {
        return (seekTime + 5 * 1000L) >= (dataSource?.endTime ?: 0)
    }

    /**
     * Called when the decoder reports it has nothing left; the end frame is sent 500 ms later
     * unless onOssSuccess removes it first.
     */
    private fun onDecodeEmpty() {
        TGLog.i(TAG, "[$address][$deviceId][OnCloudDecodeEmpty] ")
        loopHandler.postDelayed({
            notifyEndFrame()
        }, 500L)
    }

    private val completeRunnable = Runnable { obtainStatusObserver?.onComplete() }

    private val downloadSuccessRunnable = Runnable { obtainStatusObserver?.onSuccess(seekTime) }
    private val fileNotFoundRunnable = Runnable { obtainStatusObserver?.onError(seekTime, 404, "File not found") }
    private val downloadRunnable = Runnable { obtainStatusObserver?.onStart(seekTime) }

    private fun notifyObtainStatus(dataSource: DataSource) {
        obtainStatusObserver?.onDataSourceChanged(dataSource)
    }

    /**
     * Removes a still-pending post before posting the new one, so of several calls in a row only
     * the last one is offered to the queue.
     */
    private fun seekInternal(time: Long) {
        TGLog.i(TAG, "[$address][$deviceId][seekInternal] " + DateUtil.getStrToTime(time))
        seekHandler.removeCallbacksAndMessages(null)
        seekHandler.post {
            offerSeekTime(time)
        }
    }

    private fun offerSeekTime(time: Long) {
        timeQueue.offer(time)
    }

    /**
     * Runs on downloadWorker. Each pass takes one time, validates it against the current data
     * source, makes sure an OssMgr for that ossId exists and, when OSS is ready, requests the
     * file; results come back through ossListener.
     */
    private inner class ObtainLoopRunnable : Runnable {
        private var running = false
        fun setRunning(running: Boolean) {
            this.running = running
        }

        override fun run() {
            TGLog.i(TAG, "[$address][$deviceId][Obtain-Looping] STARTED ...")
            while (running) {
                try {
                    // Blocks until a time is queued; an interrupt only restarts the loop, which
                    // then ends if running was cleared.
                    seekTime = timeQueue.take()
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                    TGLog.i(TAG, "[$address][$deviceId][Obtain-Looping] InterruptedException $e")
                    continue
                }

                val ds = dataSource
                if (ds == null) {
                    TGLog.i(TAG, "[$address][$deviceId][Obtain-Looping] no Data-source found !")
                    continue
                }
                if (!TextUtils.isEmpty(ds.ossId)) {
                    // The loop is looser than seek: it accepts from 10 s before startTime up to 5
                    // s past endTime, so the aligned seek times still pass.
                    if (seekTime < (ds.startTime ?: 0) - 10 * 1000L || seekTime >= (ds.endTime ?: 0) + 5 * 1000L) {
                        TGLog.i(TAG, "[$address][$deviceId][Obtain-Looping] seek time not valid")
                        continue
                    }

                    // A null manager yields "", which never equals a non-empty ossId, so a manager
                    // is created after every stop.
                    val currentOssId = ossMgr?.getOssID() ?: ""
                    if (currentOssId != ds.ossId) {
                        // 先把旧的停止掉
                        ossMgr?.onCancelTask()
                        ossMgr?.onDestroy()
                        ossReady = false

                        // The new manager is not usable until onOssInitSuccess sets ossReady, so
                        // this pass only logs "not init success" and relies on that callback to
                        // re-queue seekTime.
                        ossMgr = OssMgr(context, deviceIdLong.toString(), ds.ossId, ossListener)
                    }

                    if (ossReady) {
                        TGLog.i(
                            TAG,
                            "[$address][" + deviceId + "][ObtainStatusObserver] onStart, " + seekTime.asTime()
                        )

                        callbackHandler.post(downloadRunnable)
                        ossMgr?.getFile(seekTime)
                    } else {
                        TGLog.i(TAG, "[$address][$deviceId][Obtain-Looping] oss not init success")
                    }

                } else {
                    TGLog.i(TAG, "[$address][$deviceId][Obtain-Looping] empty oss id")
                }
            }
            TGLog.i(TAG, "[$address][$deviceId][Obtain-Looping] STOPPED.")
        }
    }

    /**
     * Time range and OSS id of a cloud recording.
     */
    data class DataSource(
        @SerializedName("start_time")
        var startTime: Long? = 0,
        @SerializedName("end_time")
        var endTime: Long? = 0,
        @SerializedName("ossid")
        var ossId: String? = "",
    )

    /**
     * Every event is posted through callbackHandler and so arrives on the main looper; times are
     * the seekTime in milliseconds when the event runs.
     */
    interface ObtainStatusObserver {
        fun onStart(time: Long)
        fun onError(time: Long, code: Int, message: String?)
        fun onSuccess(time: Long)
        fun onComplete()
        fun onDataSourceChanged(dataSource: DataSource)
    }
}
