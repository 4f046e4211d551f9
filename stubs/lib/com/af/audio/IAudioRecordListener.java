/*
 * Stand-in for the com.af.audio recorder, which no registry serves. For now only the declarations
 * the app calls, so that it compiles: recording the microphone to a file in the given folder and
 * calling onFinish(Uri, duration) on stop is to be completed by the work of issue 7.
 */
package com.af.audio;

import android.net.Uri;

public interface IAudioRecordListener {
    void initTipView();

    void setTimeoutTipView(int time);

    void setRecordingTipView();

    void setAudioShortTipView();

    void setCancelTipView();

    void destroyTipView();

    void onStartRecord();

    void onFinish(Uri audioPath, int duration);

    void onAudioDBChanged(int db);
}
