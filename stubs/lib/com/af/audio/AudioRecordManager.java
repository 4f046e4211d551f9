/*
 * Stand-in for the com.af.audio recorder, which no registry serves. For now only the declarations
 * the app calls, so that it compiles: recording the microphone to a file in the given folder and
 * calling onFinish(Uri, duration) on stop is to be completed by the work of issue 7.
 */
package com.af.audio;

import android.content.Context;

public class AudioRecordManager {
    private static AudioRecordManager instance;
    private int maxVoiceDuration;
    private String audioSavePath;
    private IAudioRecordListener audioRecordListener;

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

    public void startRecord() {
    }

    public void stopRecord() {
    }
}
