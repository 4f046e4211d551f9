/*
 * Records incoming audio and video frames into an MP4 file under the DCIM folder through one
 * shared instance. init picks a writer: an MP4-writer recorder, or, when the decoder config
 * enables FFmpeg recording, a scaling or base recorder. start opens the gate, and writeVideo and
 * writeAudio then pass frames to that writer under one lock. Audio is held back until the first
 * video frame sets the start timestamp. end closes the writer on a pool thread and then either
 * announces the file to the media scanner or deletes it.
 */
package com.tg.data.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.brirolin.base.toolkit.FileUtil;
import com.brirolin.base.toolkit.TGThreadPool;
import com.brirolin.core.video.Mp4Core;
import com.tg.appcommon.android.TGLog;
import com.tg.data.http.entity.AVFrames;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 用于录制并保存视频
 */
public class VideoFileRecorder {

    private static final String TAG = "VideoFileRecorder";
    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built object.
     */
    private static volatile VideoFileRecorder recorder;
    /**
     * Serializes frame writes, the asynchronous end and the duration reset across threads.
     */
    private Lock lock = new ReentrantLock();

    private VideoFileRecorderListener listener;
    /**
     * Handle returned by the writer's begin; zero means no recording is open, and every write and
     * end checks it.
     */
    private long recordIndex;
    private boolean mRecordStarted;
    private String saveFile;
    /**
     * Timestamp of the first accepted video frame; while it is zero, writeAudio drops every frame.
     */
    private long recordStartTimestamp = 0;
    private long recordDuration = 0;
    private int audioType = 0;

    private int width;// 缩小值
    private int height;// 缩小值

    private int scaleWidth;
    private int scaleHeight;
    private boolean isScaleVideo = false;

    private int fmt;

    private boolean isWriteEmptyAudio = false;

    private VideoFileRecorder() {

    }

    /**
     * Halves the buffer, taking from each two-byte pair the first byte at even output positions
     * and the second byte at odd ones; an 8-byte input gives input[0], input[3], input[4],
     * input[7].
     */
    private byte[] G711Resample16kTo8k(byte[] input) {
        byte[] output = new byte[input.length / 2];
        for (int i = 0; i < output.length; i++) {
            if (i % 2 == 0) {
                output[i] = input[i * 2];
            } else {
                output[i] = input[i * 2 + 1];
            }
        }
        return output;
    }

    /**
     * 返回应用存储目录下的指定文件（外部存储不可用时使用内部存储）
     */
    public static File getDiskFileDir(Context context, String fileName) {
        String cachePath = null;
        // Internal storage is used only when external storage is both unmounted and removable.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            cachePath = context.getExternalFilesDir(null).getPath();
        } else {
            cachePath = context.getFilesDir().getPath();
        }
        return new File(cachePath + File.separator + fileName);
    }

    public static VideoFileRecorder getInstance() {
        if (recorder == null) {
            synchronized (VideoFileRecorder.class) {
                if (recorder == null) {
                    recorder = new VideoFileRecorder();
                }
            }
        }

        return recorder;
    }

    /**
     * Scaling applies when both width and height are non-zero, or when the scale-video flag is on.
     */
    private boolean isScale() {
        return (width != 0 && height != 0) || isScaleVideo;
    }

    private int videoType(int mediatype) {
        int fmt = mediatype;
        // Values that match none of the four codec constants are returned unchanged.
        if (mediatype == AVFrames.MEDIA_CODEC_VIDEO_HEVC) {
            fmt = Mp4Core.MEDIATYPE_VIDEO_H265;
        } else if (mediatype == AVFrames.MEDIA_CODEC_VIDEO_H264) {
            fmt = Mp4Core.MEDIATYPE_VIDEO_H264;
        } else if (mediatype == AVFrames.MEDIA_CODEC_VIDEO_MJPEG) {
            fmt = Mp4Core.MEDIATYPE_VIDEO_MJPEG;
        } else if (mediatype == AVFrames.MEDIA_CODEC_VIDEO_IJPG) {
            fmt = Mp4Core.MEDIATYPE_VIDEO_IJPG;
        }
        return fmt;
    }

    /**
     * Types 80 and 78 go through the MediaCodec YUV path, and every other scaled type goes through
     * the MJPEG path. When isScaleVideo is set, the scale size takes precedence over width and
     * height.
     */
    private void useFFmpegRecorder(int mediatype) {
        if (isScale()) {
            VideoFileScaleRecorder ffmpegRecorder = null;
            if (mediatype == AVFrames.MEDIA_CODEC_VIDEO_HEVC || mediatype == AVFrames.MEDIA_CODEC_VIDEO_H264) {
                ffmpegRecorder = new VideoFileScaleRecorder();
            } else {
                ffmpegRecorder = new VideoFileScaleJpgRecorder();
            }
            if (isScaleVideo) {
                ffmpegRecorder.setHeight(scaleHeight);
                ffmpegRecorder.setWidth(scaleWidth);
            } else {
                ffmpegRecorder.setHeight(height);
                ffmpegRecorder.setWidth(width);
            }
            listener = ffmpegRecorder;
        } else {
            listener = new VideoFileBaseRecorder();
        }
    }

    public boolean end(Context context, long timestamp) {
        boolean isSave = false;
        // Does nothing and returns false unless a recording was started and has an open handle and
        // a file path.
        if (mRecordStarted && !TextUtils.isEmpty(saveFile) && recordIndex != 0) {
            // Clearing these before the asynchronous close makes any write arriving afterwards
            // return early.
            mRecordStarted = false;
            recordIndex = 0;
            // The current writer is captured so that a later init replacing listener does not
            // change which writer is closed.
            VideoFileRecorderListener ending = listener;
            TGThreadPool.execute(() -> {
                // Taking the lock makes the close wait for any write already in progress.
                lock.lock();
                ending.end();
                lock.unlock();
            });
            // A positive timestamp keeps the file and asks the media scanner to index it;
            // otherwise the file is deleted and false is returned.
            if (timestamp > 0) {
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(Uri.fromFile(new File(saveFile)));
                context.sendBroadcast(intent);
                isSave = true;
            } else {
                FileUtil.delete(saveFile);
            }
        }
        return isSave;
    }

    /**
     * 获取当前视频保存的文件绝对路径
     */
    public String getSaveFile() {
        return saveFile;
    }

    public boolean init(int mediatype) {
        String videoName = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
        // The name carries the time down to milliseconds (17 digits), so recordings started within
        // the same second still get different files.
        saveFile = String.format("%s/icam365Record%s.mp4", Environment.getExternalStorageDirectory() + File.separator + Environment.DIRECTORY_DCIM, videoName);
        Mp4Core.init();

        fmt = videoType(mediatype);
        if (MediaDecoderConfig.getInstance().isUseFFmpegRecorder()) {
            useFFmpegRecorder(mediatype);
        } else {
            //使用Mp4writer 处理
            listener = new VideoFileMp4WriterRecorder();
        }
        // begin opens the file and returns its handle, or zero on failure.
        recordIndex = listener.begin(saveFile, fmt);

        TGLog.i(TAG, "name:" + listener.getName() + " recordIndex:" + recordIndex);
        boolean ret = false;
        // Recording stays paused after init, so start must be called before any frame is written;
        // the start timestamp is cleared so audio waits for the new first video frame.
        mRecordStarted = false;
        isWriteEmptyAudio = false;
        recordStartTimestamp = 0;
        if (recordIndex != 0) {
            lock.lock();
            recordDuration = 0;
            lock.unlock();
            ret = true;
        }

        return ret;
    }

    public void setHeight(int height) {
        // Only the first nonzero height is kept; later calls are ignored, and nothing here resets
        // it.
        if (this.height != 0) {
            return;
        }
        this.height = height;
    }

    public void setScaleHeight(int scaleHeight) {
        this.scaleHeight = scaleHeight;
    }

    public void setScaleVideo(boolean scaleVideo) {
        isScaleVideo = scaleVideo;
    }

    public void setScaleWidth(int scaleWidth) {
        this.scaleWidth = scaleWidth;
    }

    public void setWidth(int width) {
        if (this.width != 0) {
            return;
        }
        this.width = width;
    }

    public void start() {
        mRecordStarted = true;
    }

    /**
     * 写音频数据
     */
    public void writeAudio(AVFrames frames) {
        if (frames == null || recordIndex == 0 || !mRecordStarted || recordStartTimestamp == 0) {
            return;
        }

        audioType = frames.getFlags();
        byte[] data = frames.getData();
        // Audio flagged as 16 kHz 16-bit mono goes through the halving step, and the frame's own
        // data is replaced before it reaches the writer.
        if (audioType == AVFrames.AUDIO_16K_16BITS_MONO) {
            frames.setData(G711Resample16kTo8k(data));
        }

        lock.lock();
        TGLog.d(TAG, listener.getName() + " writeVideo mp4core getTimestamp:" + frames.getTimestamp() + " size :" + frames.getData().length + " Flags " + frames.getFlags());
        listener.writeAudio(frames);
        isWriteEmptyAudio = true;
        lock.unlock();
    }

    public void writeVideo(AVFrames frames) {
        int codec = frames.getMediaCodec();
        // Frames whose codec is 0 are skipped, as are all frames before start or without an open
        // handle.
        if (recordIndex != 0 && codec != 0 && mRecordStarted) {
            lock.lock();
            // The first video frame fixes the start timestamp, which lets audio through from then
            // on; a frame stamped zero leaves it at zero for the next frame to set.
            if (recordStartTimestamp == 0) {
                recordStartTimestamp = frames.getTimestamp();
            }
            listener.writeVideo(frames);

            TGLog.d(TAG, listener.getName() + " writeVideo mp4core getTimestamp:" + frames.getTimestamp() + " size :" + frames.getData().length + " Flags " + frames.getFlags());
            lock.unlock();
        }
    }
}
