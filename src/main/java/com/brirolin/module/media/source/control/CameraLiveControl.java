/*
 * Deprecated controller that turns a Camera's live video and audio streams on and off. The enable
 * and disable methods record the wanted state in two flags and act on it at once. pause stops both
 * streams but keeps the flags, so resume restarts only what was enabled. Starting needs a set,
 * connected camera, and a video start also sends the stored stream quality.
 */
package com.brirolin.module.media.source.control;

import com.tg.app.camera.Camera;
import com.tg.app.camera.CameraCMDHelper;
import com.tg.appcommon.android.TGLog;

@Deprecated
public class CameraLiveControl {

    private boolean shouldReceiveVideo = false;
    private boolean shouldReceiveAudio = false;

    /**
     * Sent with each video start, so setStreamQuality changes only later starts, not a stream
     * already running.
     */
    private int streamQuality = 0x05;

    private Camera camera;

    public CameraLiveControl() {
        TGLog.i("CameraLiveControl", "[CameraLiveControl][new-instance]");
    }

    public void destroy() {
        TGLog.i("CameraLiveControl", "[destroy] ");

        if (camera != null) {
            // Called directly without a connection check, and the flags are left as they are.
            camera.stopShow();
            camera.stopAudio();
        }
    }

    public void disableAudioReceive() {
        TGLog.i("CameraLiveControl", "[enableAudioReceive] ");
        shouldReceiveAudio = false;
        stopReceiveAudio();
    }

    public void disableVideoReceive() {
        TGLog.i("CameraLiveControl", "[disableVideoReceive] ");
        shouldReceiveVideo = false;
        stopReceiveVideo();
    }

    public void enableAudioReceive() {
        TGLog.i("CameraLiveControl", "[enableAudioReceive] ");
        shouldReceiveAudio = true;
        startReceiveAudio();
    }

    public void enableVideoReceive() {
        TGLog.i("CameraLiveControl", "[enableVideoReceive] ");
        shouldReceiveVideo = true;
        startReceiveVideo();
    }

    public void pause() {
        TGLog.i("CameraLiveControl", "[pause] ");
        // The flags are untouched, so the next resume knows what to restart.
        stopReceiveVideo();
        stopReceiveAudio();
    }

    public void resume() {
        TGLog.i("CameraLiveControl", "[resume] shouldReceiveVideo = " + shouldReceiveVideo + " , shouldReceiveAudio = " + shouldReceiveAudio);

        if (shouldReceiveVideo) {
            startReceiveVideo();
        }
        if (shouldReceiveAudio) {
            startReceiveAudio();
        }
    }

    public void setCamera(Camera camera) {
        // Replacing the camera neither stops streams on the old one nor starts them on the new
        // one; that waits for the next enable or resume.
        this.camera = camera;
    }

    /**
     * 设置开启视频时请求的码流
     * @param streamQuality 码流
     */
    public void setStreamQuality(int streamQuality) {
        this.streamQuality = streamQuality;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////

    private void startReceiveAudio() {
        // A failed start leaves the flag set, so the next resume tries again.
        if (camera == null || !camera.isConnected()) {
            TGLog.i("CameraLiveControl", "[startReceiveAudio] camera is null or not connected");
            return;
        }

        camera.startAudio();
        TGLog.i("CameraLiveControl", "[startReceiveAudio] start audio");
    }

    private void startReceiveVideo() {
        // Skips when live video is already running, so a repeated enable or resume neither
        // restarts the stream nor resends the quality.
        if (camera == null || !camera.isConnected() || camera.isRunningLiveVideo()) {
            TGLog.i("CameraLiveControl", "[startReceiveVideo] camera is null or not connected or is live running");
            return;
        }

        //开启直播流
        camera.startShow();

        //设置码流
        new CameraCMDHelper(camera).setStreamCtrlCMD(0, streamQuality);

        TGLog.i("CameraLiveControl", "[startReceiveVideo] start video");
    }

    private void stopReceiveAudio() {
        TGLog.i("CameraLiveControl", "[stopReceiveAudio] ");

        //停止接受 audio 数据
        if (camera != null) {
            // Unlike stopReceiveVideo, audio is stopped even when the camera reports that it is
            // not connected.
            camera.stopAudio();
        }
    }

    private void stopReceiveVideo() {
        TGLog.i("CameraLiveControl", "[stopReceiveVideo] ");
        if (camera != null && camera.isConnected()) {
            // 关闭监控的视频
            camera.stopShow();
        }
    }
}
