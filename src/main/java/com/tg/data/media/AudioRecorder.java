/*
 * Keeps one recorder for the whole process, shared through getInstance. createDefaultAudio must
 * run first: until it does, startRecord does nothing. startRecord starts capture and a thread that
 * reads fixed chunks and passes a copy of each to the listener. pauseRecord stops capture. The
 * volatile status field is the only link between the caller and that thread, and the loop ends as
 * soon as status leaves STATUS_START.
 */
package com.tg.data.media;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;

import com.tg.appcommon.android.TGLog;

/**
 * Records the microphone as 8 kHz, 16-bit mono PCM, the form Camera encodes to G.711A, and hands
 * each chunk to the listener on its own thread.
 */
public class AudioRecorder {
    private static final String TAG = "AudioRecorder";
    /**
     * 8000 samples a second at two bytes each is 16000 bytes a second, so a 640-byte chunk is 320
     * samples.
     */
    private static final int SAMPLE_RATE = 8000;
    /**
     * 40 ms of audio a chunk.
     */
    private static final int CHUNK_BYTES = 640;
    private static AudioRecorder instance;

    public enum Status {
        STATUS_NO_READY,
        STATUS_READY,
        STATUS_START,
        STATUS_PAUSE
    }

    /**
     * It is volatile so the record thread sees the change made by pauseRecord without taking the
     * lock.
     */
    private volatile Status status = Status.STATUS_NO_READY;
    private AudioRecord audioRecord;
    private AcousticEchoCanceler echoCanceler;
    private Thread thread;

    public static synchronized AudioRecorder getInstance() {
        if (instance == null) {
            instance = new AudioRecorder();
        }
        return instance;
    }

    /**
     * Builds the recorder once; with softAEC it records from the voice-communication source with
     * the platform's echo canceller where there is one.
     */
    @SuppressLint("MissingPermission")
    public synchronized void createDefaultAudio(boolean softAEC) {
        // A later call returns here and ignores its softAEC argument, so the first call's choice
        // of source and echo canceller stays.
        if (audioRecord != null) {
            return;
        }
        int minSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        int source = softAEC ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.MIC;
        // The buffer is the larger of the platform minimum and four chunks (2560 bytes), so it
        // always holds several reads.
        audioRecord = new AudioRecord(source, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, CHUNK_BYTES * 4));
        // If no canceller is available, or create returns null, recording still goes on from the
        // voice-communication source, just without the effect.
        if (softAEC && AcousticEchoCanceler.isAvailable()) {
            echoCanceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
            if (echoCanceler != null) {
                echoCanceler.setEnabled(true);
            }
        }
        status = Status.STATUS_READY;
        TGLog.i(TAG, "createDefaultAudio softAEC = " + softAEC);
    }

    public Status getStatus() {
        return status;
    }

    public synchronized void startRecord(OnICameraRecordListener listener) {
        // Both READY and PAUSE pass this check, so the same call resumes after pauseRecord by
        // starting a new read thread.
        if (audioRecord == null || status == Status.STATUS_START) {
            TGLog.i(TAG, "startRecord ignored, status = " + status);
            return;
        }
        // Status is set before the thread starts, so the loop's first check sees STATUS_START.
        status = Status.STATUS_START;
        audioRecord.startRecording();
        // The lambda keeps the AudioRecord as it was at start rather than reading the field each
        // time.
        final AudioRecord record = audioRecord;
        thread = new Thread(() -> {
            byte[] buffer = new byte[CHUNK_BYTES];
            while (status == Status.STATUS_START) {
                int read = record.read(buffer, 0, buffer.length);
                // Reads of zero or less are skipped. The copy is needed because buffer is reused
                // on the next read while the listener may keep the array.
                if (read > 0 && listener != null) {
                    byte[] pcm = new byte[read];
                    System.arraycopy(buffer, 0, pcm, 0, read);
                    listener.onRecordData(pcm);
                }
            }
        }, "audio_record_thread");
        thread.start();
    }

    public synchronized void pauseRecord() {
        if (status != Status.STATUS_START) {
            return;
        }
        // Status changes before stop, so the loop ends after the read it is in instead of starting
        // another.
        status = Status.STATUS_PAUSE;
        audioRecord.stop();
        TGLog.i(TAG, "pauseRecord");
    }
}
