/*
 * Deprecated controller for recorded playback from a Camera. A listener on the camera reports each
 * next playback time, which the controller stores in currentTime and forwards to the callback.
 * pause stops video and audio and detaches that listener, so currentTime keeps the last reported
 * time. resume restarts playback from that time, reattaches the listener and restarts audio if it
 * is enabled, and speed is kept locally and reapplied after every start.
 */
package com.brirolin.module.media.source.control;

import com.tg.app.camera.Camera;
import com.tg.appcommon.android.TGLog;
import com.tg.data.media.OnICameraPlaybackListener;

@Deprecated
public class CameraPlaybackControl {

    /**
     * Kept as one final instance so the same object can be registered and detached. callback is
     * read at each call, so a callback set later still gets updates.
     */
    private final OnICameraPlaybackListener playbackListener = (long nextMS) -> {
        TGLog.i("CameraPlaybackControl", "[receivePlaybackNext] " + nextMS);
        currentTime = nextMS;
        if (this.callback != null) {
            this.callback.onReceiveNextTime(nextMS);
        }
    };

    private CameraPlaybackCallback callback;

    private int speed = 1;
    private Camera camera;
    /**
     * Zero means no playback time is known yet, and resume then does not restart playback.
     */
    private long currentTime = 0;

    private boolean shouldReceiveAudio = false;

    public CameraPlaybackControl() {
    }

    private void startReceiveAudio() {
        if (camera == null || !camera.isConnected()) {
            TGLog.i("CameraPlaybackControl", "[startReceiveAudio] camera is null or not connected");
            return;
        }

        camera.startAudio();
        TGLog.i("CameraPlaybackControl", "[startReceiveAudio] start audio");
    }

    private void stopReceiveAudio() {
        TGLog.i("CameraPlaybackControl", "[stopReceiveAudio] ");

        //停止接受 audio 数据
        if (camera != null && camera.isConnected()) {
            TGLog.i("CameraPlaybackControl", "[stopReceiveAudio] send cmd");
            camera.stopAudio();
        } else {
            TGLog.i("CameraPlaybackControl", "[stopReceiveAudio] camera not connect");
        }

    }

    private void stopReceiveVideo() {
        TGLog.i("CameraPlaybackControl", "[stopReceiveVideo] ");
        if (camera != null && camera.isConnected()) {
            // Video is stopped only on a connected camera, while stopReceiveAudio only logs when
            // the camera is not connected.
            camera.playback_stopShow();
        }
    }

    public void destroy() {
        TGLog.i("CameraPlaybackControl", "[destroy] ");

        if (this.camera != null) {
            stopReceiveVideo();
            stopReceiveAudio();
            // With the listener detached, later progress no longer updates currentTime.
            camera.setPlaybackListener(null);
        }
    }

    public void disableAudioReceive() {
        TGLog.i("CameraPlaybackControl", "[enableAudioReceive] ");
        shouldReceiveAudio = false;
        stopReceiveAudio();
    }

    public void enableAudioReceive() {
        TGLog.i("CameraPlaybackControl", "[enableAudioReceive] ");
        shouldReceiveAudio = true;
        startReceiveAudio();
    }

    public void pause() {
        TGLog.i("CameraPlaybackControl", "[pause] ");
        if (this.camera != null) {
            stopReceiveVideo();
            stopReceiveAudio();

            camera.setPlaybackListener(null);
        }
    }

    public void resume() {
        TGLog.i("CameraPlaybackControl", "[resume] ");
        if (this.camera != null) {

            if (currentTime != 0) {
                // Uses the last time reported before pause: if the listener last reported 5000,
                // playback restarts at 5000.
                start(currentTime);
            }

            // Reattached after start, so the camera's progress reports again reach currentTime and
            // the callback.
            camera.setPlaybackListener(playbackListener);

            if (shouldReceiveAudio) {
                startReceiveAudio();
            }
        }
    }

    public void setCamera(Camera camera) {
        TGLog.i("CameraPlaybackControl", "[setCamera] camera = " + camera);
        this.camera = camera;
        // The argument must be non-null, because the listener is registered on it at once; a
        // previous camera keeps its listener.
        camera.setPlaybackListener(playbackListener);
    }

    public void setCameraPlaybackCallback(CameraPlaybackCallback cameraPlaybackCallback) {
        this.callback = cameraPlaybackCallback;
    }

    public void setSpeed(int speed) {
        TGLog.i("CameraPlaybackControl", "[setSpeed] speed = " + speed);
        // Stored even when the camera is null, so the next start applies it.
        this.speed = speed;
        if (camera != null) {
            camera.playback_speed(speed);
        }
    }

    public void start(long time) {

        TGLog.i("CameraPlaybackControl", "[start] time = " + time);

        // Rejected calls leave currentTime unchanged, and a zero or negative time is never played.
        if (camera == null || time <= 0 || !camera.isConnected()) {
            return;
        }
        currentTime = time;

        // Speed is sent again after each new record request, so the stored value applies to it.
        camera.playback_PlayRecord(time);
        //恢复之前设置的播放倍速
        setSpeed(speed);
    }
}
