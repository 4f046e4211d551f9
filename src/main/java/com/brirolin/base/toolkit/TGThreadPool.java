/*
 * One static scheduled pool of four daemon threads runs background and delayed work. One lazily
 * created Handler on the main looper runs UI work. Daemon threads do not keep the JVM alive, and
 * every worker thread is named TGThreadPool.
 */
package com.brirolin.base.toolkit;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's shared background pool and main-thread handler.
 */
public class TGThreadPool {

    private static final ScheduledExecutorService POOL = Executors.newScheduledThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "TGThreadPool");
        thread.setDaemon(true);
        return thread;
    });

    private static Handler mainHandler;

    /**
     * Synchronized so two threads cannot each create a handler on first use.
     */
    public static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public static void execute(Runnable runnable) {
        POOL.execute(runnable);
    }

    public static void executeDelay(Runnable runnable, long delayMillis) {
        POOL.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
    }

    public static void executeOnUiThread(Runnable runnable) {
        // Always posts, even from the main thread, so the runnable runs after the current message
        // finishes.
        getMainHandler().post(runnable);
    }

    public static void executeOnUiThreadDelayed(Runnable runnable, long delayMillis) {
        getMainHandler().postDelayed(runnable, delayMillis);
    }
}
