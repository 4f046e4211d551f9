/*
 * Deprecated wrapper that records microphone audio through AudioRecorder and sends each buffer to
 * a Camera during talkback. The constructor prepares the recorder and builds one listener.
 * startTalk attaches that listener and tells the camera to start speaking, and stopTalk pauses
 * recording and stops speaking. An optional AudioTransform, read for every buffer, can rewrite the
 * data before it is sent.
 */
package com.brirolin.module.media.play.talkback;

import com.tg.app.camera.Camera;
import com.tg.appcommon.android.TGLog;
import com.tg.data.media.AudioRecorder;
import com.tg.data.media.OnICameraRecordListener;

/**
 * 这个实现是针对设备流播放过程中,设备的 talkback 的封装
 */
@Deprecated
public class DeviceTalkback {

    public interface AudioTransform{
        byte[] transform(byte[] audioData);
    }

    private AudioRecorder audioRecorder;
    private final OnICameraRecordListener recordListener;
    private Camera camera;

    private AudioTransform audioTransform;

    private DeviceTalkback(boolean isSoftAEC, Camera camera) {
        this.audioRecorder = AudioRecorder.getInstance();
        this.camera = camera;
        if (audioRecorder != null) {
            audioRecorder.createDefaultAudio(isSoftAEC);
        }


        // Buffers are dropped while the camera is null or disconnected. The transform field is
        // read for each buffer, so setAudioTransform affects later buffers at once.
        recordListener = (byte[] data) -> {
            if (camera != null && camera.isConnected()) {
                byte[] sendData = audioTransform != null ? audioTransform.transform(data) : data;
                camera.sendAudioData(sendData);
            }
        };
    }


    @Deprecated
    public static DeviceTalkback create(boolean isSoftAEC, Camera camera) {
        return new DeviceTalkback(isSoftAEC, camera);
    }

    @Deprecated
    public void onReceiveCameraCommand(int type, byte[] bytes) {
        // Only logs the command type in hex; the bytes are not read.
        TGLog.i("DeviceTalkback", "[receiveIOCtrlData] type = %x ", type);
    }

    public void setAudioTransform(AudioTransform audioTransform) {
        this.audioTransform = audioTransform;
    }

    @Deprecated
    public void startTalk() {

        TGLog.i("DeviceTalkback", "[startTalk] ");

        //启动讲话
        if (recordListener != null && audioRecorder != null) {
            // Recording starts even if the camera is not connected, and the listener then discards
            // its buffers.
            audioRecorder.startRecord(recordListener);
        }

        if (camera != null && camera.isConnected()) {
            camera.startSpeaking();
        }
    }

    @Deprecated
    public void stopTalk() {

        TGLog.i("DeviceTalkback", "[stopTalk] ");

        //停止讲话
        if (audioRecorder != null && audioRecorder.getStatus() == AudioRecorder.Status.STATUS_START) {
            // Pausing happens only from STATUS_START, so a second stopTalk does not pause again.
            // stopSpeaking below runs without a connection check.
            audioRecorder.pauseRecord();
        }

        if (camera != null) {
            camera.stopSpeaking();
        }
    }
}
