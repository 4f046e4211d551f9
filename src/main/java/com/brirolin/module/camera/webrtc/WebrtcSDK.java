/*
 * Holds process-wide static queues that carry data from the WebRTC side to the camera's reader
 * threads: command bytes, frames for each channel and connection status codes. Readers poll with
 * timeouts and get null or -1 on timeout or interrupt. clear() empties all of them at once, so it
 * discards whatever is buffered for every channel.
 */
package com.brirolin.module.camera.webrtc;

import android.os.Build;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class WebrtcSDK {

    private static LinkedBlockingQueue<byte[]> cmdQueue = new LinkedBlockingQueue<>();
    private static LinkedBlockingQueue<Integer> statusQueue = new LinkedBlockingQueue<>();
    private static ConcurrentHashMap<Integer, BlockingQueue<byte[]>> frameQueues = new ConcurrentHashMap<>();

    /**
     * The per-queue forEach needs API 24; below that only the map entries are dropped.
     */
    public static void clear() {
        statusQueue.clear();
        cmdQueue.clear();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                frameQueues.forEach(
                        (key, queue) -> {
                            queue.clear();
                        });
            }
        } catch (Exception e) {
        }
        frameQueues.clear();
    }

    public static int getRtcStatus(long timeout) {
        try {
            // Returns -1 on timeout or interrupt, which startConnect treats as failure.
            Integer status = statusQueue.poll(timeout, TimeUnit.MILLISECONDS);
            if (status != null) {
                return status;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static byte[] readCmd(int timeout) {
        try {
            return cmdQueue.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static byte[] readFrameData(int channel, int timeout) {
        BlockingQueue<byte[]> blockingQueue = frameQueues.get(channel);
        if (blockingQueue == null) {
            return null;
        }
        try {
            return blockingQueue.poll(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void revAVFrame(int channel, byte[] bytes) {
        // The queue for a channel is created even when bytes is null, so later reads on that
        // channel wait out their timeout instead of returning null at once.
        BlockingQueue<byte[]> blockingQueue = frameQueues.get(channel);
        if (blockingQueue == null) {
            blockingQueue = new LinkedBlockingQueue<>();
            frameQueues.put(channel, blockingQueue);
        }
        if (bytes == null) {
            return;
        }
        blockingQueue.add(bytes);
    }

    public static void revCmdData(byte[] data) {
        if (data == null) {
            return;
        }
        cmdQueue.add(data);
    }

    public static int sendAudio(Peer peer, byte[] data) {
        return peer != null ? peer.sendAudio(data) : -1;
    }

    public static int sendCmd(Peer peer, byte[] data) {
        // Returns -1 when there is no peer.
        return peer != null ? peer.sendCmd(data) : -1;
    }

    public static void updateStatus(int code) {
        statusQueue.add(code);
    }

}
