/*
 * Downloads encrypted cloud recording files by time through OssMgr and feeds the bytes to a
 * CloudDecodeThread, which returns decoded frames and file events. A caller submits a time; a
 * download thread takes times from a blocking queue and calls ossMgr.getFile, and results come
 * back on ossCallback. Successful bytes go to the decoder when activated and, if enabled, into an
 * in-memory cache, and both successes and failures are reported as numeric status codes. create
 * starts the decoder thread, while the download thread is started only on OSS init success.
 * currentDownloadTime is written by the download thread and read by callbacks and resume.
 */
package com.brirolin.module.media.source.impl;

import android.content.Context;

import com.appbase.custom.oss.OnGetOssResultCallback;
import com.brirolin.module.media.source.api.MediaSource;
import com.brirolin.module.media.source.api.MediaSourceStateListener;
import com.tg.appcommon.android.TGLog;
import com.tg.data.http.entity.AVFrames;
import com.tg.data.media.CloudDecodeThread;
import com.tg.data.media.OnCloudDecodeEmptyListener;
import com.tg.data.media.OnCloudDecodeListener;
import com.tg.oss.OssMgr;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

@Deprecated
public class CloudMediaSource extends MediaSource {

    private static final String TAG = "MediaSource#Cloud";

    private final Context context;
    private final long deviceId;

    private OnGetOssResultCallback ossCallback;
    //云解密播放器
    private CloudDecodeThread cloudDecoder;
    private OnCloudDecodeListener decodeListener;
    private OnCloudDecodeEmptyListener emptyListener;
    private OssMgr ossMgr;
    private String decryptKey;
    private String ossId;
    /**
     * Set by onOssOtherError and cleared by the next resume, which then resubmits the failed time.
     */
    private boolean needsRetry = false;

    @Deprecated
    public CloudMediaSource(Context context, String decryptKey, long deviceId, String ossId) {
        this.context = context;
        this.decryptKey = decryptKey;
        this.deviceId = deviceId;
        this.ossId = ossId;
        TGLog.i(TAG, "[CloudRecordMediaSource][new-instance]");
        // Callbacks must be built first because the decoder and OssMgr receive these fields below;
        // reordering would pass them null.
        initCallbacks();
        //初始化 云解码器
        cloudDecoder = new CloudDecodeThread();
        cloudDecoder.setListener(this.decodeListener);
        cloudDecoder.setEmptyListener(this.emptyListener);
        cloudDecoder.setDesKey(decryptKey);
        // The numeric device id is passed as a decimal string, for example 42 becomes "42".
        ossMgr = new OssMgr(context, String.valueOf(deviceId), ossId, ossCallback);
    }

    private void initCallbacks() {
        decodeListener = new OnCloudDecodeListener() {
            @Override
            public void onCloudDecodeVideoData(AVFrames avFrames) {
                if (isDestroyed()) return;
                notifyFirstFrameReceived();
                if (mediaSourceDataListener != null)
                    mediaSourceDataListener.onReceiveVideoFrames(avFrames);
            }

            @Override
            public void onCloudDecodeAudioData(AVFrames avFrames) {
                if (isDestroyed()) return;
                if (mediaSourceDataListener != null)
                    mediaSourceDataListener.onReceiveAudioFrames(avFrames);
            }

            @Override
            public void onCloudDecodeFileStart() {
                TGLog.i(TAG, "[onCloudDecodeFileStart] ");
                if (mediaSourceStateListener != null) {
                    mediaSourceStateListener.onStatus(2007);
                }
            }

            @Override
            public void onCloudDecodeFileError() {
                TGLog.i(TAG, "[onCloudDecodeFileError] ");
                if (mediaSourceStateListener != null) {
                    mediaSourceStateListener.onStatus(2005);
                }
            }
        };
        emptyListener = () -> {
            TGLog.i(TAG, "[onCloudDecodeEmpty] ");
            MediaSourceStateListener stateListener = this.mediaSourceStateListener;
            if (stateListener != null) {
                stateListener.onStatus(2006);
            }
        };
        ossCallback = new OnGetOssResultCallback() {
            @Override
            public void onOssInitSuccess() {
                TGLog.i(TAG, "[onOssInitSuccess] ");
                if (isDestroyed()) return;
                if (ossMgr != null) {
                    ossMgr.initErrorCount();
                }
                // Each init success starts a fresh download thread, so times submitted earlier
                // wait in requestQueue until then.
                startDownloadThread();
            }

            @Override
            public void onOssSuccess(byte[] bytes, long time) {
                TGLog.i(TAG, "[onOssSuccess] get data size = " + bytes.length);
                if (isDestroyed()) {
                    TGLog.i(TAG, "[onOssSuccess] destroyed , ignore.");
                    return;
                }
                ossMgr.initErrorCount();
                // When not activated, the bytes are not decoded but are still cached if enabled,
                // and 2002 is still reported.
                if (isActivated()) {
                    TGLog.i(TAG, "[onOssSuccess] component activated, start decrypt ...");
                    // The decoder is resumed before data is added so the new file is processed
                    // even after a pause.
                    cloudDecoder.resume();
                    cloudDecoder.addData(bytes);
                } else {
                    TGLog.i(TAG, "[onOssSuccess] component not activated, should not decrypt ...");
                }
                if (cacheEnabled) {
                    TGLog.i(TAG, "[onOssSuccess] add to cache , size = " + bytes.length);
                    cacheData.add(bytes);
                }
                if (mediaSourceStateListener != null) {
                    mediaSourceStateListener.onStatus(2002);
                }
            }

            @Override
            public void onOssFailed(String msg, int code) {
                TGLog.i(TAG, "[onOssFailed] error = " + msg + " , code = " + code);
                if (isDestroyed()) return;
                if (mediaSourceStateListener != null) {
                    // Code 404 maps to status 2004 and every other code to 2003, so a code of 500
                    // reports 2003.
                    if (404 == code) {
                        mediaSourceStateListener.onStatus(2004);
                    } else {
                        mediaSourceStateListener.onStatus(2003);
                    }
                }
            }

            @Override
            public void onOssOtherError(String msg) {
                TGLog.i(TAG, "[onOssOtherError] error = " + msg);
                TGLog.i(TAG, "[onOssOtherError] currentDownloadTime = " + currentDownloadTime);
                if (isDestroyed()) {
                    TGLog.i(TAG, "[onOssOtherError] destroyed , ignore.");
                    return;
                }
                // The next resume() resubmits currentDownloadTime once.
                needsRetry = true;
                if (mediaSourceStateListener != null) {
                    mediaSourceStateListener.onStatus(2003);
                }
            }
        };
    }

    private void startDownloadThread() {
        TGLog.i(TAG, "[startDownloadThread] ");
        downloadTask = new GetCloudFileRunnable();
        downloadTask.setRunning(true);
        downloadThread = new Thread(downloadTask);
        downloadThread.start();
    }

    private void stopDecodeThread() {
        TGLog.i(TAG, "[stopDecodeThread] ");
        if (cloudDecoder != null) {
            // Queued data is dropped before stopping so no pending file is decoded during
            // shutdown.
            cloudDecoder.clearData();
            cloudDecoder.stop();
        }
        if (decodeWorker != null && !decodeWorker.isInterrupted()) {
            decodeWorker.interrupt();
        }
    }

    private void stopDownloadThread() {
        if (downloadTask != null) {
            // Clearing the flag ends the loop only once the current take returns; the interrupt
            // below wakes a blocked take.
            downloadTask.setRunning(false);
        }
        if (downloadThread != null) {
            try {
                if (!downloadThread.isInterrupted()) {
                    downloadThread.interrupt();
                }
            } catch (Throwable ignored) {
            }
            downloadThread = null;
        }
    }

    public List<byte[]> cache() {
        // Returns the live list itself, so callers see later additions and clearCache removals.
        return cacheData;
    }

    public void clear() {
        TGLog.i(TAG, "[clear] ");
        if (ossMgr != null) {
            ossMgr.onCancelTask();
        }
        // Only pending times are dropped; currentDownloadTime keeps the last taken value.
        requestQueue.clear();
    }

    public void clearCache() {
        cacheData.clear();
    }

    @Override
    public void create() {
        super.create();
        // Each create wraps the same cloudDecoder in a new thread.
        decodeWorker = new Thread(cloudDecoder);
        decodeWorker.start();
    }

    /**
     * Replays every cached file in insertion order after dropping whatever the decoder already
     * held; an empty cache only logs.
     */
    public void decodeCache() {
        if (cacheData.size() > 0) {
            cloudDecoder.clearData();
            cloudDecoder.resume();
            for (byte[] bytes : cacheData) {
                TGLog.i(TAG, "decodeCache: start add data ... " + bytes.length);
                cloudDecoder.addData(bytes);
            }
        } else {
            TGLog.i(TAG, "decodeCache: no data !");
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        //停止解码线程
        stopDecodeThread();
        //停止下载线程
        stopDownloadThread();
        //取消下载任务
        clear();
        if (ossMgr != null) {
            ossMgr.onDestroy();
        }
        requestQueue.clear();
    }

    private final List<byte[]> cacheData = new ArrayList<>();

    private Thread downloadThread;
    private Thread decodeWorker;

    private GetCloudFileRunnable downloadTask;
    //要下载的文件时间 队列 阻塞式 队列
    private final LinkedBlockingQueue<Long> requestQueue = new LinkedBlockingQueue<>();

    /**
     * Written on each take by the download thread and read by resume when retrying.
     */
    private long currentDownloadTime = 0;

    /**
     * Off by default, so nothing is cached until enableCache(true).
     */
    private boolean cacheEnabled = false;

    @Deprecated
    public void enableCache(boolean enable) {
        cacheEnabled = enable;
    }

    public boolean hasCache() {
        return cacheData.size() > 0;
    }

    @Override
    public void pause() {
        super.pause();
        if (cloudDecoder != null) {
            // Data already handed to the decoder is discarded on pause, and resume does not re-add
            // it; only decodeCache or a new download refills it.
            cloudDecoder.clearData();
            cloudDecoder.pause();
        }
    }

    @Override
    public void resume() {
        super.resume();
        // If onOssOtherError fired while currentDownloadTime was T, this calls submit(T) once and
        // the flag stays cleared until the next such error.
        if (needsRetry) {
            needsRetry = false;
            submit(currentDownloadTime);
        }
        if (cloudDecoder != null) {
            cloudDecoder.resume();
        }
    }

    @Deprecated
    public void setDecryptKey(String decryptKey) {
        TGLog.i(TAG, "[setDecryptKey] decryptKey updated");
        this.decryptKey = decryptKey;
        // The decoder gets the new key immediately, so later files are decrypted with it.
        cloudDecoder.setDesKey(decryptKey);
    }

    @Deprecated
    public void setOssId(String ossId) {
        TGLog.i(TAG, "[setOssId] ossId = " + ossId);
        // Only the field is updated; OssMgr was built with the constructor's ossId and is not
        // rebuilt here.
        this.ossId = ossId;
    }

    @Deprecated
    public void submit(long targetTime) {
        TGLog.i(TAG, "[submit] eventTime = " + targetTime);
        // Clearing first keeps only the newest request: submit(A) then submit(B) before the thread
        // takes A leaves only B queued.
        clear();
        requestQueue.offer(targetTime);
    }

    @Override
    public int playType() {
        return 1;
    }


    private class GetCloudFileRunnable implements Runnable {
        private boolean running = false;

        public void setRunning(boolean running) {
            this.running = running;
        }

        @Override
        public void run() {
            TGLog.i(TAG, "[GetCloudFileRunnable] start running ...");
            while (running) {
                try {
                    //take from request queue
                    currentDownloadTime = requestQueue.take();
                    //start download
                    ossMgr.getFile(currentDownloadTime);
                    TGLog.i(TAG, "[GetCloudFileRunnable] task submit, currentDownloadTime = " + currentDownloadTime);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    TGLog.i(TAG, "[GetCloudFileRunnable] InterruptedException " + e);
                }
            }
            TGLog.i(TAG, "[GetCloudFileRunnable] stop.");
        }
    }

}
