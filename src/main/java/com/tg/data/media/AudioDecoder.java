/*
 * addAudio queues frames only while started and not paused. decodeLoop, on its own thread, drops
 * or holds each frame against the latest video pts. It then decodes G.711A inline, or hands AAC to
 * AacDecoder, whose output comes back through play. play always feeds both recorders, but feeds
 * the AudioTrack only at speed 1. The track is rebuilt when the sample rate changes. stop only
 * signals the loop; the loop releases the decoder and track itself as it exits.
 */
package com.tg.data.media;

import android.os.SystemClock;

import androidx.core.util.Consumer;

import com.tg.appcommon.android.TGLog;
import com.tg.data.http.entity.AVFrames;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Decodes the device's audio (G.711A, or AAC through AacDecoder) to 16-bit PCM on its own thread
 * and plays it through AVPlayerUtils' AudioTrack, in step with the video pts when one is given.
 */
public class AudioDecoder {
    private static final String TAG = "AudioDecoder";
    /**
     * A video pts older than this no longer steers the audio, so audio plays on when video stops.
     */
    private static final long SYNC_VALID_MS = 1000;

    /**
     * Receives every decoded frame as 16-bit little-endian PCM.
     */
    public Consumer<AVFrames> onRecordFile;

    /**
     * Unbounded. addAudio adds at the tail, and the decode thread takes from the head. offerFirst
     * puts an early frame back at the head so that its order is kept.
     */
    private final LinkedBlockingDeque<AVFrames> audioQueue = new LinkedBlockingDeque<>();
    private final AVPlayerUtils player = new AVPlayerUtils();
    private AacDecoder aacDecoder;
    private Thread thread;
    private volatile boolean isStart = false;
    private volatile boolean isPause = false;
    private volatile int speed = 1;
    private volatile long videoSyncPts = 0;
    private volatile long videoSyncTime = 0;
    /**
     * Used only on the decode thread. Its 0 start value forces the track to be set up on the first
     * frame.
     */
    private int sampleRate = 0;

    public void addAudio(AVFrames frames) {
        // Frames arriving before start, or while paused, are dropped rather than queued.
        if (isStart && !isPause && frames != null && frames.getData() != null) {
            audioQueue.offer(frames);
        }
    }

    public void clear() {
        audioQueue.clear();
        player.clear();
    }

    public void pause() {
        isPause = true;
        // Pausing empties both the queue and the player, so resume begins with new frames.
        clear();
    }

    public void resume() {
        isPause = false;
    }

    public void setAudioPlayInCommunicationMode(boolean enable) {
        player.setEnableTalkback(enable);
    }

    /**
     * Audio is played only at normal speed.
     */
    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setVideoSyncPts(long pts) {
        videoSyncPts = pts;
        // Stores when the pts arrived, so that isSynced can let it expire.
        videoSyncTime = SystemClock.elapsedRealtime();
    }

    public synchronized void start() {
        // A repeated start is ignored. A new thread is only made after stop.
        if (isStart) {
            return;
        }
        TGLog.i(TAG, "start");
        isStart = true;
        isPause = false;
        thread = new Thread(this::decodeLoop, "audio_decoder_thread");
        thread.start();
    }

    public synchronized void stop() {
        TGLog.i(TAG, "stop");
        // Clearing the flag ends the loop at its next check, and the interrupt wakes a waiting
        // poll. The track and decoder are released by the decode thread, not here.
        isStart = false;
        audioQueue.clear();
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    private void decodeLoop() {
        while (isStart) {
            AVFrames frames;
            try {
                // The 100 ms timeout lets the loop notice that isStart has been cleared even when
                // no audio arrives.
                frames = audioQueue.poll(100, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                break;
            }
            // Frames taken while paused are discarded, not kept.
            if (frames == null || isPause) {
                continue;
            }
            // Without a fresh video pts the diff is 0, so the frame is always decoded. For
            // example, audio at 5000 against video at 5300 gives -300, which is dropped if that
            // exceeds the late limit.
            long diff = isSynced() ? frames.getTimestamp() - videoSyncPts : 0;
            if (diff < -AVPlayerUtils.TS_TOO_LATE_DROP) {
                TGLog.d(TAG, "drop late audio " + diff);
                continue;
            }
            if (diff > AVPlayerUtils.TS_TOO_EARLY_WARN) {
                // Too early for the picture: wait for the video to catch up.
                audioQueue.offerFirst(frames);
                // Holds the same frame for 20 ms, then checks it again at the head of the queue.
                SystemClock.sleep(20);
                continue;
            }
            decode(frames);
        }
        // Runs on the decode thread once the loop ends, whatever ended it.
        if (aacDecoder != null) {
            aacDecoder.stop();
            aacDecoder = null;
        }
        player.releaseAudioTrack();
        sampleRate = 0;
    }

    private boolean isSynced() {
        // A pts of 0 means none was given. A pts set 1500 ms ago no longer steers the audio.
        return videoSyncPts != 0 && SystemClock.elapsedRealtime() - videoSyncTime < SYNC_VALID_MS;
    }

    private void decode(AVFrames frames) {
        if (frames.isAudioAac()) {
            // Created on the first AAC frame and kept until the loop exits. Its decoded output is
            // routed to play.
            if (aacDecoder == null) {
                aacDecoder = new AacDecoder();
                aacDecoder.setOnAacDecoderListener(this::play);
                aacDecoder.start();
            }
            aacDecoder.decode(frames);
            return;
        }
        byte[] g711 = frames.getData();
        // Each G.711 byte becomes one 16-bit sample. For example, 160 bytes become 160 samples,
        // which are 320 little-endian bytes.
        short[] pcm = new short[g711.length];
        G711Code.G711aDecoder(pcm, g711, g711.length);
        byte[] data = new byte[pcm.length * 2];
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm);
        // Flags, timestamp and codec are carried over. Only the data is replaced by PCM.
        AVFrames pcmFrames = new AVFrames(frames.getFlags(), data, frames.getTimestamp());
        pcmFrames.setMediaCodec(frames.getMediaCodec());
        play(pcmFrames);
    }

    /**
     * Hands a PCM frame to the recorders, then plays it.
     */
    private void play(AVFrames pcmFrames) {
        byte[] data = pcmFrames.getData();
        // Both recorders get every frame, even when speed is not 1 and nothing is played.
        if (onRecordFile != null) {
            onRecordFile.accept(new AVFrames(pcmFrames.getFlags(), data, pcmFrames.getTimestamp()));
        }
        VideoFileRecorder.getInstance().writeAudio(new AVFrames(pcmFrames.getFlags(), data, pcmFrames.getTimestamp()));
        if (speed != 1) {
            return;
        }
        int rate = pcmFrames.getAudioSample();
        // The track is rebuilt when the rate changes or the player is not ready. It is
        // initialised, then started, before the first samples are written.
        if (rate != sampleRate || !player.isAudioReady()) {
            sampleRate = rate;
            player.initAudioTrackBySampleRate(rate);
            player.initAudioTrack();
            player.startAudioTrack();
        }
        short[] samples = new short[data.length / 2];
        // Converts the bytes back to samples, because playAudioTrack takes shorts.
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
        player.playAudioTrack(samples, samples.length, pcmFrames.getTimestamp());
    }
}
