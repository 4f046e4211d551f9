/*
 * Feeds byte chunks to a background decode thread and records the decoded frames into an MP4
 * through MediaScreenRecord. The thread starts in the constructor. The first decoded video frame
 * configures and starts the recorder, and main-channel video and audio are then appended. When the
 * decoder's queue runs empty after submit(), the recording is finished and onFinish is called, and
 * the cache file can then be reached through screenRecord().
 */
package com.brirolin.module.media.play.decoration;

import android.content.Context;

import com.tg.appcommon.android.TGLog;
import com.tg.data.http.entity.AVFrames;
import com.tg.data.media.CloudDecodeThread;
import com.tg.data.media.OnCloudDecodeListener;

import java.util.List;

public class MediaLocalFileParser {
    private final MediaScreenRecord screenRecorder;
    private final Thread thread;
    private final CloudDecodeThread decodeThread;

    private Callback callback;
    /**
     * Guards the empty-queue listener: an empty queue before any submit() must not finish a
     * recording that has not begun.
     */
    private boolean submitted = false;

    public MediaLocalFileParser(Context context, String desKey) {
        screenRecorder = new MediaScreenRecord(context);
        decodeThread = new CloudDecodeThread();
        decodeThread.setListener(new OnCloudDecodeListener() {
            @Override
            public void onCloudDecodeAudioData(AVFrames avFrames) {
                if (avFrames != null) {
                    // The recorder itself drops audio that arrives before the first video frame
                    // starts it.
                    screenRecorder.appendAudio(avFrames);
                }
            }

            @Override
            public void onCloudDecodeFileError() {
                TGLog.i("MediaLocalFileParser", "[onCloudDecodeFileError] ");
            }

            @Override
            public void onCloudDecodeFileStart() {
                TGLog.i("MediaLocalFileParser", "[onCloudDecodeFileStart] ");
            }

            @Override
            public void onCloudDecodeVideoData(AVFrames avFrames) {
                // The first video frame sets codec and size and opens the writer, and is then
                // appended as the later frames are.
                if (avFrames != null && !screenRecorder.isStarted()) {
                    screenRecorder.parserInfo(avFrames);
                    screenRecorder.start();
                }
                // Only main-channel frames go into the file, though a frame from any channel can
                // start the recorder.
                if (avFrames != null && avFrames.isMainChannel()) {
                    screenRecorder.appendVideo(avFrames);
                }
            }
        });
        // Once submitted is set it is never cleared, so each later empty queue finishes the
        // recorder and calls onFinish again.
        decodeThread.setEmptyListener(() -> {
            if (!submitted) {
                return;
            }
            TGLog.i("MediaLocalFileParser", "[onCloudDecodeEmpty] ");
            screenRecorder.finish();
            if (callback != null) {
                callback.onFinish();
            }
        });
        decodeThread.setDesKey(desKey);
        thread = new Thread(decodeThread);
        thread.start();
    }

    public MediaScreenRecord screenRecord() {
        return screenRecorder;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * A null list is ignored and leaves submitted unchanged. Chunks are queued in list order, and
     * submitted is set only after all of them are queued.
     */
    public void submit(List<byte[]> bytesList) {
        if (bytesList == null) {
            return;
        }
        for (byte[] bytes : bytesList) {
            TGLog.i("MediaLocalFileParser", "[submit] size = " + bytes.length);
            decodeThread.addData(bytes);
        }
        submitted = true;
    }

    public interface Callback {
        void onFinish();
    }
}
