/*
 * Repeating 30-second timer on a Handler that calls HeartBeatListener.onHeartBeat while running;
 * start resets the schedule and stop cancels it.
 */
package com.brirolin.module.socket;

import android.os.Handler;
import android.util.Log;

class HeartBeat implements Runnable {
    private Handler handler = new Handler();
    private HeartBeatListener listener;

    private boolean running;

    private static final String TAG = "HeartBeat";

    public HeartBeat(HeartBeatListener listener) {
        this.listener = listener;
    }

    public void start() {
        if (handler == null) {
            handler = new Handler();
        }

        // Clearing pending posts first means repeated start calls restart the 30 s wait instead of
        // stacking several loops.
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(this, 30 * 1000);

        running = true;
    }

    public void stop() {
        running = false;
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void run() {
        Log.w(TAG, "" + running);
        if (running) {
            if (listener != null) {
                listener.onHeartBeat();
            }

            // Reschedules only while running, so a run already dequeued after stop ends the loop.
            handler.postDelayed(this, 30 * 1000);
        }
    }

    public interface HeartBeatListener {
        void onHeartBeat();
    }
}
