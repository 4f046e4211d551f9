/*
 * Records a device video stream into one fixed MP4 cache file through the native Mp4Core writer,
 * then copies that file to a path chosen by the caller. start() opens a writer handle, and
 * appendVideo() and appendAudio() write frames once a key frame has arrived. finish() closes the
 * handle and marks the cache ready, and export() copies the cache out. The handle and frame
 * counters are shared under one ReentrantLock, and observer callbacks are posted to the main
 * thread.
 */
package com.brirolin.core.media.render

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.util.Consumer
import com.brirolin.base.toolkit.TGThreadPool
import com.brirolin.core.video.Mp4Core
import com.brirolin.module.media.play.util.FileUtil
import com.tg.appcommon.android.TGLog
import com.tg.data.http.entity.AVFrames
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

class DeviceScreenRecord(private val context: Context) {

    /**
     * Native writer handle from Mp4Core.begin; 0 means no open recording, and every write checks
     * it, so frames arriving before start() or after finish() are dropped.
     */
    private var recordHandle: Long = 0
    /**
     * Every recording reuses this same path, so each start() replaces the previous cache.
     */
    private var cacheFile: File = File(FileUtil.getDiskFileDir(context, MP4_CACHE_FILE_NAME).absolutePath)
    /**
     * Set by a successful finish() and cleared by start(); export() refuses to copy until it is
     * true, and it stays true for repeated exports until the next start().
     */
    var isCacheReady = false
    private val lock: Lock = ReentrantLock()
    private var exporting = false

    private var codecId: Int = 0
    /**
     * False until a video frame with flags == 1 arrives after start(); until then both append
     * methods drop their frames, so the file begins on a key frame.
     */
    private var keyFrameReceived = false
    /**
     * Sum of timestamp gaps between video frames; lastTimestamp 0 means no earlier frame yet.
     */
    private var durationMs: Long = 0
    private var lastTimestamp: Long = 0
    private val mainHandler = Handler(Looper.getMainLooper())

    var recordStatusObserver: RecordStatusObserver? = null

    interface RecordStatusObserver {
        fun onStart()
        fun onDurationUpdate(duration: Long)
        fun onComplete(success: Boolean)
    }

    /**
     * Audio is written only after the first video key frame, and it never changes the duration.
     */
    fun appendAudio(avFrames: AVFrames) {
        lock.lock()
        if (!keyFrameReceived) {
            lock.unlock()
            return
        }
        if (recordHandle != 0L) Mp4Core.writeAudio(recordHandle, avFrames.data, avFrames.timestamp)
        lock.unlock()
    }

    fun appendVideo(avFrames: AVFrames) {
        lock.lock()
        val codec = avFrames.mediaCodec
        val oldKeyFrame = keyFrameReceived
        // Once set, the flag stays true until start() resets it, so later non-key frames are
        // written too.
        if (avFrames.flags == 1) {
            keyFrameReceived = true
        }
        // Fires onStart only on the false-to-true change, which happens once per start().
        if (oldKeyFrame.not() && keyFrameReceived) {
            mainHandler.post {
                recordStatusObserver?.onStart()
            }
        }
        if (keyFrameReceived.not()) {
            lock.unlock()
            return
        }
        // Checks the frame's own mediaCodec, not codecId, so a frame whose codec field is 0 is not
        // written but still counts toward the duration.
        if (recordHandle != 0L && codec != 0) Mp4Core.writeVideo(recordHandle, avFrames.data, avFrames.data.size, avFrames.timestamp, avFrames.flags)
        // Example: frames at 1000 and 1040 add 40 to durationMs, while the first key frame after
        // start() only records its timestamp.
        if (lastTimestamp != 0L) {
            durationMs += (avFrames.timestamp - lastTimestamp)
            mainHandler.post {
                recordStatusObserver?.onDurationUpdate(durationMs)
            }
        }
        lastTimestamp = avFrames.timestamp
        lock.unlock()
    }

    /**
     * Copies with a 5 KiB buffer; any exception while opening, copying or closing, such as a
     * missing source, is logged and makes the result false.
     */
    fun copyFile(sourceFile: File?, targetFile: File?): Boolean {
        var ret = true
        var bis: BufferedInputStream? = null
        var bos: BufferedOutputStream? = null
        try {
            bis = BufferedInputStream(FileInputStream(sourceFile))
            bos = BufferedOutputStream(FileOutputStream(targetFile))
            val buf = ByteArray(1024 * 5)
            var len: Int
            while (bis.read(buf).also { len = it } != -1) {
                bos.write(buf, 0, len)
            }
            bos.flush()
        } catch (t: Throwable) {
            TGLog.i(TAG, "copyFile: err $t")
            ret = false
        } finally {
            try {
                bis?.close()
                bos?.close()
            } catch (t: Throwable) {
                TGLog.i(TAG, "copyFile: err $t")
                ret = false
            }
        }
        return ret
    }

    /**
     * Needs a ready cache, no copy in progress and WRITE_EXTERNAL_STORAGE granted; if any check
     * fails it returns false without touching files. The cache file is kept after copying.
     */
    fun export(sdDirPath: String): Boolean {
        if (isCacheReady.not()) return false
        if (exporting) return false
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            TGLog.i(TAG, "[saveMainScreenshot] permission WRITE_EXTERNAL_STORAGE not granted !")
            return false
        }
        exporting = true
        val file = File(sdDirPath)
        val parentFile = file.parentFile
        if (parentFile != null && !parentFile.exists()) {
            parentFile.mkdirs()
        }
        TGLog.i(TAG, "saveVideoToSdCard: getInstance ")
        val sdCardVideoFile = File(sdDirPath)
        val ret = copyFile(cacheFile, sdCardVideoFile)
        TGLog.i(TAG, "saveVideoToSdCard: ret = $ret")
        TGLog.i(TAG, "saveVideoToSdCard: sdCardVideoFile = $sdCardVideoFile")
        if (ret) {
            val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            intent.setData(Uri.fromFile(sdCardVideoFile))
            context.sendBroadcast(intent)
            exporting = false
            return true
        }
        exporting = false
        return false
    }

    /**
     * Runs finish() and then export(path) on TGThreadPool. The consumer gets the result on that
     * worker thread before onComplete is posted to the main thread, and a failed finish() skips
     * the export.
     */
    fun finish(path: String, consumer: Consumer<Boolean>) {
        TGLog.i(TAG, "[finish] path = $path")

        TGThreadPool.execute { ->
            if (finish()) {
                val result = export(path)
                if (result) {
                    TGLog.i(TAG, "[finish] export success")
                    consumer.accept(true)
                    mainHandler.post { recordStatusObserver?.onComplete(true) }
                } else {
                    TGLog.i(TAG, "[finish] export failed")
                    consumer.accept(false)
                    mainHandler.post { recordStatusObserver?.onComplete(false) }
                }
            } else {
                TGLog.i(TAG, "[finish] finish failed")
                consumer.accept(false)
                mainHandler.post { recordStatusObserver?.onComplete(false) }
            }
        }
    }

    fun isStarted(): Boolean {
        return recordHandle != 0L
    }

    /**
     * Translates AVFrames codec ids into Mp4Core media types for the next start(); unknown ids
     * pass through unchanged. Example: MEDIA_CODEC_VIDEO_HEVC becomes MEDIATYPE_VIDEO_H265.
     */
    fun setCodecId(mediaCodecId: Int) {
        codecId = when (mediaCodecId) {
            AVFrames.MEDIA_CODEC_VIDEO_IJPG.toInt() -> {
                Mp4Core.MEDIATYPE_VIDEO_IJPG
            }
            AVFrames.MEDIA_CODEC_VIDEO_H264.toInt() -> {
                Mp4Core.MEDIATYPE_VIDEO_H264
            }
            AVFrames.MEDIA_CODEC_VIDEO_MJPEG.toInt() -> {
                Mp4Core.MEDIATYPE_VIDEO_MJPEG
            }
            AVFrames.MEDIA_CODEC_VIDEO_HEVC.toInt() -> {
                Mp4Core.MEDIATYPE_VIDEO_H265
            }
            else -> {
                mediaCodecId
            }
        }
    }

    fun start(): Boolean {
        val parentFile = cacheFile.parentFile
        if (parentFile != null && !parentFile.exists()) {
            parentFile.mkdirs()
        }
        // The old recording is deleted first, so it is gone even if begin then fails.
        if (cacheFile.exists()) {
            TGLog.i(TAG, "[start] remove exist cache.")
            cacheFile.delete()
        }
        // Under the lock, so no frame is written to the new file before the flags reset.
        lock.lock()
        Mp4Core.init()
        recordHandle = Mp4Core.begin(cacheFile.absolutePath, codecId)
        keyFrameReceived = false
        isCacheReady = false
        durationMs = 0
        lastTimestamp = 0
        lock.unlock()
        TGLog.i(TAG, "[start] started, recordIndex = $recordHandle, codec = $codecId")
        return recordHandle != 0L
    }

    /**
     * Ends the writer and reports success only if the cache file exists and is non-empty.
     * recordHandle is reset to 0 in every case, so later appends are ignored and isStarted()
     * returns false.
     */
    fun finish(): Boolean {
        TGLog.i(TAG, "[finish] ")
        lock.lock()
        if (recordHandle != 0L) {
            Mp4Core.end(recordHandle)
            TGLog.i(TAG, "finishMp4Writer: mp4 writer end on file = $cacheFile")
            if (cacheFile.exists() && cacheFile.length() > 0) {
                recordHandle = 0
                TGLog.i(TAG, "finishMp4Writer: cache file ok, notify write success")
                isCacheReady = true
                val mediaScanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
                mediaScanIntent.setData(Uri.fromFile(cacheFile))
                context.sendBroadcast(mediaScanIntent)
                lock.unlock()
                return true
            } else {
                recordHandle = 0
                TGLog.i(TAG, "finishMp4Writer: file not exist")
            }
        }
        recordHandle = 0
        lock.unlock()
        return false
    }

    companion object {
        const val MP4_CACHE_FILE_NAME = "video_record_temp.mp4"
        const val TAG = "DeviceScreenRecord_"
    }
}
