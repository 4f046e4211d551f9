/*
 * AudioRecorder calls this on its record thread with a new array for each read, sized to the bytes
 * read.
 */
package com.tg.data.media;

/**
 * Gets each chunk of microphone PCM while talking to a device.
 */
public interface OnICameraRecordListener {

    void onRecordData(byte[] pcm);
}
