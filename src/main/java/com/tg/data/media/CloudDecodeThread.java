/*
 * Runs a loop that takes encrypted objects from a queue filled by addData, decrypts each one,
 * splits it into frames and calls the listener for each frame on this thread. pause and resume
 * gate the loop through pauseLock, both before a file starts and between frames. clearData drops
 * the queued files and makes the file in progress stop. stop ends the loop. After each file, if
 * nothing more is queued, the empty listener is told.
 */
package com.tg.data.media;

import com.tg.app.camera.AVFrameHeader;
import com.tg.appcommon.android.TGLog;
import com.tg.data.http.entity.AVFrames;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decodes cloud-storage objects on the thread that runs it. An object is DES-encrypted
 * (ECB, PKCS5 padding) with the first 8 bytes of the device's decrypt key; its plain form is the
 * device's frames one after another, each a 16-byte AV header (as the P2P stream has it) followed
 * by the frame's data.
 */
public class CloudDecodeThread implements Runnable {
    private static final String TAG = "CloudDecodeThread";
    private static final int HEADER_SIZE = 16;

    private final LinkedBlockingQueue<byte[]> dataQueue = new LinkedBlockingQueue<>();
    private final Object pauseLock = new Object();
    /**
     * running and paused are written by callers on other threads and read by the loop, which is
     * why both are volatile.
     */
    private volatile boolean running = true;
    private volatile boolean paused = false;
    /**
     * Raised by clearData, so a file being decoded stops giving frames.
     */
    private volatile int generation = 0;
    private OnCloudDecodeListener listener;
    private OnCloudDecodeEmptyListener emptyListener;
    private String desKey;

    public void setListener(OnCloudDecodeListener listener) {
        this.listener = listener;
    }

    public void setEmptyListener(OnCloudDecodeEmptyListener emptyListener) {
        this.emptyListener = emptyListener;
    }

    public void setDesKey(String desKey) {
        this.desKey = desKey;
    }

    public void addData(byte[] data) {
        if (data != null) {
            dataQueue.offer(data);
        }
    }

    public void clearData() {
        // Raising generation before clearing means a file taken just before the clear still stops
        // at its next frame.
        generation++;
        dataQueue.clear();
    }

    public void pause() {
        // Only the flag is set; the loop notices it at its next wait point.
        paused = true;
    }

    public void resume() {
        synchronized (pauseLock) {
            paused = false;
            pauseLock.notifyAll();
        }
    }

    /**
     * The order matters: running goes false first, the queue is cleared, and resume wakes any wait
     * so the loop can see running is false. A loop blocked in take on an empty queue leaves only
     * after the next addData or an interrupt.
     */
    public void stop() {
        running = false;
        clearData();
        resume();
    }

    @Override
    public void run() {
        TGLog.i(TAG, "run");
        while (running) {
            byte[] data;
            try {
                data = dataQueue.take();
                // A file taken while paused is held here until resume, before any decoding starts.
                waitWhilePaused();
            } catch (InterruptedException e) {
                // On interrupt the loop goes back to its check of running.
                continue;
            }
            if (!running) {
                break;
            }
            // The current generation is passed in, so a later clearData can stop this file part
            // way through.
            decodeFile(data, generation);
            // This also fires after a failed or cleared file, whenever nothing more is queued.
            if (dataQueue.isEmpty() && running && emptyListener != null) {
                emptyListener.onCloudDecodeEmpty();
            }
        }
        TGLog.i(TAG, "stopped");
    }

    private void waitWhilePaused() throws InterruptedException {
        synchronized (pauseLock) {
            // running is part of the condition so that stop ends the wait even while paused.
            while (paused && running) {
                pauseLock.wait();
            }
        }
    }

    private void decodeFile(byte[] data, int fileGeneration) {
        byte[] plain;
        try {
            // Arrays.copyOf cuts the key's UTF-8 bytes to 8, or pads them with zero bytes up to 8.
            byte[] key = Arrays.copyOf(String.valueOf(desKey).getBytes(StandardCharsets.UTF_8), 8);
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
            // A wrong key or bad padding throws here, and the catch below turns it into
            // onCloudDecodeFileError before any onCloudDecodeFileStart.
            plain = cipher.doFinal(data);
        } catch (Exception e) {
            TGLog.i(TAG, "decrypt failed: " + e);
            if (listener != null) {
                listener.onCloudDecodeFileError();
            }
            return;
        }
        if (listener != null) {
            listener.onCloudDecodeFileStart();
        }
        int pos = 0;
        // Trailing bytes shorter than a header end the loop silently. Frames already handed on
        // before an error stay delivered.
        while (pos + HEADER_SIZE <= plain.length && running && fileGeneration == generation) {
            AVFrameHeader header = new AVFrameHeader(Arrays.copyOfRange(plain, pos, pos + HEADER_SIZE));
            pos += HEADER_SIZE;
            // The frame must fit in what remains. For example, with 100 plain bytes and pos 16
            // after the first header, recvSize 84 fits and 85 is broken.
            if (header.recvSize < 0 || header.recvSize > plain.length - pos) {
                TGLog.i(TAG, "broken frame at " + pos);
                if (listener != null) {
                    listener.onCloudDecodeFileError();
                }
                return;
            }
            AVFrames frames = new AVFrames(header.frameType, Arrays.copyOfRange(plain, pos, pos + header.recvSize), header.timestamp);
            frames.setMediaCodec(header.nCodecId);
            frames.setSortNo(header.seqno);
            frames.setSubType(header.subType);
            pos += header.recvSize;
            // The frame is already built, but it waits here while paused, so pause takes effect
            // between frames.
            waitPausedQuietly();
            if (listener == null) {
                continue;
            }
            // Frames for which isVideoMediaFormat is false all go to the audio callback.
            if (frames.isVideoMediaFormat()) {
                listener.onCloudDecodeVideoData(frames);
            } else {
                listener.onCloudDecodeAudioData(frames);
            }
        }
    }

    private void waitPausedQuietly() {
        try {
            waitWhilePaused();
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets the frame through. Later waits in the same file
            // then throw at once and pass straight on as well.
            Thread.currentThread().interrupt();
        }
    }
}
