/*
 * Writes decoded audio and video frames into an MP4 cache file through Mp4Core and copies that
 * file out on request. The expected order is parserInfo (or setCodec, with optional setWidth and
 * setHeight), then start, then appendVideo and appendAudio, then finish, and only then export.
 * recordIndex is the writer handle from Mp4Core and doubles as the started flag. decoderHandle is
 * set only for MJPEG-type codecs and selects the scale* family of Mp4Core calls in every method,
 * so begin, write and end stay matched.
 */
package com.brirolin.module.media.play.decoration;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import androidx.core.app.ActivityCompat;

import com.brirolin.core.video.Mp4Core;
import com.brirolin.core.video.YuvPic;
import com.brirolin.core.video.mjpeg.MjpegJid;
import com.brirolin.module.media.play.util.FileUtil;
import com.tg.appcommon.android.TGLog;
import com.tg.data.http.entity.AVFrames;
import com.tg.data.media.G711Code;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MediaScreenRecord {
    private final Context context;
    /**
     * Held by appendAudio and appendVideo, so writes to one recordIndex do not interleave.
     */
    private final Lock lock = new ReentrantLock();

    /**
     * 0 means not recording; every path through finish() resets it to 0.
     */
    private long recordIndex = 0;
    /**
     * Native MJPEG decoder handle; when it is nonzero, start, the append methods and finish use
     * the scaling writer.
     */
    private long decoderHandle = 0L;
    private File cacheFile;
    /**
     * True only after finish() has produced a non-empty file; start() clears it.
     */
    private boolean cacheReady = false;
    /**
     * Makes a second export return false while one is still copying.
     */
    private boolean exporting = false;

    private int codec;
    private boolean isMjpegCodec = false;
    /**
     * Used only by scaleBegin; setWidth and setHeight override these defaults.
     */
    private int width = 1080;
    private int height = 720;

    public MediaScreenRecord(Context context) {
        this.context = context;

        // The cache path is fixed, so each start() overwrites the previous recording.
        final String key = "video_record_temp.mp4";
        String tempPath = FileUtil.getDiskFileDir(context, key).getAbsolutePath();
        this.cacheFile = new File(tempPath);
    }

    /**
     * Copies through a 5 KB buffer and returns true only when every byte was written and both
     * streams were closed. On any failure both streams are closed and false is returned; if
     * closing also fails, the close error is the one logged.
     */
    public static boolean copyFile(File src, File dest) {
        BufferedOutputStream bos = null;
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(new FileInputStream(src));
            bos = new BufferedOutputStream(new FileOutputStream(dest));
            byte[] buff = new byte[5 * 1024];
            int length = 0;
            while ((length = bis.read(buff)) != -1) {
                bos.write(buff, 0, length);
            }
            bos.flush();
            bis.close();
            bos.close();
            return true;
        } catch (Throwable err) {
            Throwable reported = err;
            try {
                if (bis != null) {
                    bis.close();
                }
                if (bos != null) {
                    bos.close();
                }
            } catch (Throwable closeErr) {
                reported = closeErr;
            }
            TGLog.i("MediaScreenRecord", "copyFile: err " + reported);
        }
        return false;
    }

    public void appendAudio(AVFrames frames) {
        lock.lock();
        if (frames == null || recordIndex == 0) {
            lock.unlock();
            return;
        }
        // AAC passes through unchanged; any other audio is treated as G.711 A-law and expanded to
        // 16-bit PCM.
        if (!frames.isAudioAac()) {
            int len = frames.getData().length;
            // G711A解码
            final short[] shortPcm = new short[len];
            G711Code.G711aDecoder(shortPcm, frames.getData(), len);
            // 转成2字节每位小端序
            byte[] data = new byte[len * 2];
            // The samples are packed little-endian into data, which then replaces the frame's
            // payload, so the caller's AVFrames holds PCM afterwards.
            ByteBuffer.wrap(data)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .asShortBuffer()
                    .put(shortPcm);
            //写入
            frames.setData(data);
        }
        // The writer family must match the one start() opened: scale* when an MJPEG decoder
        // exists.
        if (decoderHandle != 0L) {
            Mp4Core.scaleWriteAudio(recordIndex, frames.getData(), frames.getTimestamp());
        } else {
            Mp4Core.writeAudio(recordIndex, frames.getData(), frames.getTimestamp());
        }
        lock.unlock();
    }

    /**
     * Frames with codec 0, or any frame before start, are dropped. IJPG and MJPEG frames are
     * decoded to YUV and re-encoded. Others are written as received, with the timestamp narrowed
     * to int.
     */
    public void appendVideo(AVFrames frames) {
        lock.lock();
        int mediaCodec = frames.getMediaCodec();
        if (recordIndex == 0 || mediaCodec == 0) {
            lock.unlock();
            return;
        }

        // JPEG-type frames are written only when a decoder exists, and a frame that fails to
        // decode is skipped.
        if (mediaCodec == AVFrames.MEDIA_CODEC_VIDEO_IJPG || mediaCodec == AVFrames.MEDIA_CODEC_VIDEO_MJPEG) { //MJPEG
            if (decoderHandle != 0L) {
                YuvPic yuvPic = MjpegJid.decompressToYuv(decoderHandle, frames.getFlags(), frames.getData(), frames.getData().length);
                if (yuvPic != null) {
                    Mp4Core.scaleWriteVideo(recordIndex, yuvPic, frames.getTimestamp());
                }
            }
        } else {
            Mp4Core.writeVideo(recordIndex, frames.getData(), frames.getData().length, (int) frames.getTimestamp(), frames.getFlags());
        }
        lock.unlock();
    }

    /**
     * Needs a finished cache, no export already running, and storage write permission. Missing
     * parent folders of the target are created, and on success the media scanner is told about the
     * copy. Example: after finish() has returned true, export(path) copies the cache to path and
     * returns true.
     */
    public boolean export(String filePath) {
        if (!cacheReady) {
            return false;
        }

        if (exporting) {
            return false;
        }

        // 检查权限
        boolean permissionOk = ActivityCompat.checkSelfPermission(context,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        if (!permissionOk) {
            TGLog.i("MediaScreenRecord", "[saveMainScreenshot] permission WRITE_EXTERNAL_STORAGE not granted !");
            return false;
        }

        // Cleared on both the copy-failure path and the success path.
        exporting = true;
        final File sdCardVideoFile = new File(filePath);
        if (sdCardVideoFile.getParentFile() != null && !sdCardVideoFile.getParentFile().exists()) {
            sdCardVideoFile.getParentFile().mkdirs();
        }
        TGLog.i("MediaScreenRecord", "saveVideoToSdCard: getInstance code:" + codec);
        final boolean ret = copyFile(cacheFile, sdCardVideoFile);
        TGLog.i("MediaScreenRecord", "saveVideoToSdCard: ret = " + ret);
        TGLog.i("MediaScreenRecord", "saveVideoToSdCard: sdCardVideoFile = " + sdCardVideoFile);
        if (!ret) {
            exporting = false;
            return false;
        }

        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(sdCardVideoFile);
        scanIntent.setData(uri);
        context.sendBroadcast(scanIntent);
        exporting = false;

        return true;
    }

    /**
     * Releases the MJPEG decoder, closes the writer with the matching end call, and returns
     * whether the cache file exists and is non-empty. Every path resets recordIndex and
     * decoderHandle, so isStarted() turns false and the next parserInfo creates a fresh decoder.
     */
    public boolean finish() {
        TGLog.i("MediaScreenRecord", "[finish] ");
        if (decoderHandle != 0) {
            MjpegJid.destroy(decoderHandle);
        }

        if (recordIndex == 0 || cacheFile == null) {
            recordIndex = 0;
            decoderHandle = 0;
            return false;
        }

        // decoderHandle is still nonzero here although the decoder was destroyed above, so it
        // still selects scaleEnd to match scaleBegin.
        if (decoderHandle != 0L) {
            Mp4Core.scaleEnd(recordIndex);
        } else {
            Mp4Core.end(recordIndex);
        }
        TGLog.i("MediaScreenRecord", "finishMp4Writer: mp4 writer end on file = " + cacheFile);
        if (!cacheFile.exists() || cacheFile.length() <= 0) {
            recordIndex = 0;
            TGLog.i("MediaScreenRecord", "finishMp4Writer: file not exist");
        } else {
            TGLog.i("MediaScreenRecord", "finishMp4Writer: cache file ok, notify write success");
            // Only this branch marks the cache as exportable; the scanner is also told about the
            // cache file.
            cacheReady = true;
            Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(cacheFile);
            scanIntent.setData(uri);
            context.sendBroadcast(scanIntent);
            recordIndex = 0;
            decoderHandle = 0;
            return true;
        }
        recordIndex = 0;
        decoderHandle = 0;
        return false;
    }

    public boolean isCacheReady() {
        return cacheReady;
    }

    public boolean isStarted() {
        return recordIndex != 0;
    }

    /**
     * Sets the codec from the frame. For MJPEG it creates the decoder once until finish releases
     * it, and later calls keep it.
     */
    public void parserInfo(AVFrames avFrames) {
        // Mp4Core.init() runs on every call.
        Mp4Core.init();
        int mediaCodec = avFrames.getMediaCodec();
        setCodec(mediaCodec);
        if (decoderHandle != 0) {
            return;
        }
        if (mediaCodec == AVFrames.MEDIA_CODEC_VIDEO_MJPEG || mediaCodec == AVFrames.MEDIA_CODEC_VIDEO_IJPG) { //MJPEG
            long ret = MjpegJid.create();
            decoderHandle = ret;
            if (ret != 0) {
                YuvPic yuvPic = MjpegJid.decompressToYuv(ret, avFrames.getFlags(), avFrames.getData(), avFrames.getData().length);
                if (yuvPic != null && width == 0 && height == 0) {
                    width = yuvPic.width;
                    height = yuvPic.height;
                }
            }
        }
    }

    /**
     * Maps incoming codec ids to the media types passed to Mp4Core.begin: HEVC to H265, H264,
     * MJPEG and IJPG to their own, others unchanged. IJPG also marks MJPEG.
     */
    public void setCodec(int codec) {
        if (codec == AVFrames.MEDIA_CODEC_VIDEO_HEVC) {
            this.codec = Mp4Core.MEDIATYPE_VIDEO_H265;
        } else if (codec == AVFrames.MEDIA_CODEC_VIDEO_H264) {
            this.codec = Mp4Core.MEDIATYPE_VIDEO_H264;
        } else if (codec == AVFrames.MEDIA_CODEC_VIDEO_MJPEG) {
            this.codec = Mp4Core.MEDIATYPE_VIDEO_MJPEG;
        } else if (codec == AVFrames.MEDIA_CODEC_VIDEO_IJPG) {
            this.codec = Mp4Core.MEDIATYPE_VIDEO_IJPG;
            this.isMjpegCodec = true;
        } else {
            this.codec = codec;
        }
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Any earlier cache is deleted first. The scaling writer is used when an MJPEG decoder exists
     * and both sizes are nonzero; otherwise the plain writer takes the codec, so setCodec or
     * parserInfo must come first. Returns false when Mp4Core gives handle 0, and the append
     * methods then drop every frame.
     */
    public boolean start() {
        if (cacheFile.getParentFile() != null && !cacheFile.getParentFile().exists()) {
            cacheFile.getParentFile().mkdirs();
        }

        if (cacheFile.exists()) {
            TGLog.i("MediaScreenRecord", "[start] remove exist cache.");
            cacheFile.delete();
        }

        if (decoderHandle != 0L && width != 0 && height != 0) {
            recordIndex = Mp4Core.scaleBegin(cacheFile.getAbsolutePath(), width, height);
        } else {
            recordIndex = Mp4Core.begin(cacheFile.getAbsolutePath(), codec);
        }
        cacheReady = false;
        TGLog.i("MediaScreenRecord", "[start] started, recordIndex = " + recordIndex);
        return recordIndex != 0;
    }
}
