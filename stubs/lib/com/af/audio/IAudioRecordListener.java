/*
 * Stand-in for the com.af.audio recorder, which no registry serves: what AudioRecordManager tells
 * of a recording. This stand-in calls onStartRecord and onFinish.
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
