/*
 * Stand-in for the com.af.audio recorder, which no registry serves: records the microphone with
 * MediaRecorder as AAC in an MP4 file (an audio track MediaMuxer can take as it is) named by the
 * start time in the folder given by setAudioSavePath. Recording stops at stopRecord or after the
 * longest duration set (seconds); then the listener gets onFinish with the file and the duration
 * in seconds.
 */
package com.af.audio;

import android.content.Context;
import android.media.MediaRecorder;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

public class AudioRecordManager {
    private static AudioRecordManager instance;
    private int maxVoiceDuration;
    private String audioSavePath;
    private IAudioRecordListener audioRecordListener;
    private MediaRecorder recorder;
    private File file;
    private long startTime;

    public static synchronized AudioRecordManager getInstance(Context context) {
        if (instance == null) {
            instance = new AudioRecordManager();
        }
        return instance;
    }

    public void setMaxVoiceDuration(int maxVoiceDuration) {
        this.maxVoiceDuration = maxVoiceDuration;
    }

    public void setAudioSavePath(String audioSavePath) {
        this.audioSavePath = audioSavePath;
    }

    public void setAudioRecordListener(IAudioRecordListener audioRecordListener) {
        this.audioRecordListener = audioRecordListener;
    }

    public synchronized void startRecord() {
        file = new File(audioSavePath, System.currentTimeMillis() + ".m4a");
        file.getParentFile().mkdirs();
        recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setMaxDuration(maxVoiceDuration * 1000);
            recorder.setOnInfoListener((mr, what, extra) -> {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    stopRecord();
                }
            });
            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (IOException | RuntimeException e) {
            recorder.release();
            recorder = null;
            return;
        }
        startTime = System.currentTimeMillis();
        audioRecordListener.onStartRecord();
    }

    public synchronized void stopRecord() {
        if (recorder == null) {
            return;
        }
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // stopped before any audio was taken: the file holds nothing
        }
        recorder.release();
        recorder = null;
        audioRecordListener.onFinish(Uri.fromFile(file), (int) ((System.currentTimeMillis() - startTime) / 1000));
    }
}
