/*
 * Wraps a camera connection as a media source, forwarding its audio and video frames and resuming
 * the live or playback stream when the camera connects. The constructor rejects a bad device, then
 * builds both stream controls and a CameraInteraction, creates the two listeners and registers
 * them on the interaction's camera. Every lifecycle method calls its super implementation before
 * touching the interaction. The shared sourceMode field, live by default, picks which single
 * control each lifecycle step pauses, resumes or destroys.
 */
package com.brirolin.module.media.source.impl;

import android.text.TextUtils;

import com.brirolin.core.data.structure.Device;
import com.brirolin.module.camera.hub.CameraInteraction;
import com.brirolin.module.media.source.api.MediaSource;
import com.brirolin.module.media.source.control.CameraLiveControl;
import com.brirolin.module.media.source.control.CameraPlaybackControl;
import com.tg.app.camera.Camera;
import com.tg.appcommon.android.TGLog;
import com.tg.data.http.entity.AVFrames;
import com.tg.data.media.OnICameraAVListener;
import com.tg.data.media.OnICameraListener;

@Deprecated
public class CameraMediaSource extends MediaSource {

    public static final int SOURCE_MODE_LIVE = 1;
    public static final int SOURCE_MODE_PLAYBACK = 2;

    protected static final String TAG = "MediaSource#Camera";

    private final CameraInteraction interaction;

    private OnICameraAVListener avListener;
    private OnICameraListener cameraListener;

    @Deprecated
    public CameraMediaSource(Device device) {
        // The device needs a non-empty uuid and a positive id, so an id of 0 throws the same
        // IllegalArgumentException as a null device.
        if (device == null || TextUtils.isEmpty(device.getUuid()) || device.getId() <= 0) {
            throw new IllegalArgumentException("device is null or uuid is empty");
        }
        TGLog.i(TAG, "[newInstance] device = " + device);

        liveControl = new CameraLiveControl();
        playbackControl = new CameraPlaybackControl();
        interaction = new CameraInteraction(device);

        // Listeners must exist before registerListeners runs, or null listeners would be handed to
        // the camera.
        createListeners();
        registerListeners();
    }

    private void registerListeners() {
        interaction.camera().registerCameraAVListener(avListener);
        interaction.camera().registerICameraListener(cameraListener);
        // Both controls receive the camera here, so their later pause and resume calls act on it
        // regardless of the current mode.
        liveControl.setCamera(interaction.camera());
        playbackControl.setCamera(interaction.camera());
    }

    private void createListeners() {
        cameraListener = new OnICameraListener() {
            @Override
            public void receiveIOCtrlData(int ioType, byte[] data) {
            }

            @Override
            public void receiveUpdateConnectStates(int status) {
                // Only the connected state starts media; every other status is ignored.
                if (Camera.CONNECTION_STATE_CONNECTED == status) {
                    onCameraConnected();
                }
            }
        };
        avListener = new OnICameraAVListener() {
            @Override
            public void receiveVideoData(AVFrames frames) {
                if (isDestroyed()) return;
                // Only main-stream video marks the first frame; audio and sub-stream frames do
                // not.
                notifyFirstFrameReceived();
                if (mediaSourceDataListener != null)
                    mediaSourceDataListener.onReceiveVideoFrames(frames);
            }

            @Override
            public void receiveAudioData(AVFrames frames) {
                if (isDestroyed()) return;
                if (mediaSourceDataListener != null)
                    mediaSourceDataListener.onReceiveAudioFrames(frames);
            }

            @Override
            public void receiveSubVideoData(AVFrames frames) {
                if (isDestroyed()) return;
                // Sub-stream frames go to the same onReceiveVideoFrames as main video, so the data
                // listener cannot tell them apart.
                if (mediaSourceDataListener != null)
                    mediaSourceDataListener.onReceiveVideoFrames(frames);
            }
        };
    }

    private void onCameraConnected() {
        //监听回调
        if (!isActivated()) {
            TGLog.i(TAG, "[onCameraConnected] component not activated.");
            return;
        }
        TGLog.i(TAG, "[onCameraConnected] life-cycle active, resume media transport");
        // Any mode other than SOURCE_MODE_LIVE, including an unknown value, resumes the playback
        // control.
        if (SOURCE_MODE_LIVE == sourceMode) {
            if (liveControl != null) {
                liveControl.resume();
            }
        } else {
            if (playbackControl != null)
                playbackControl.resume();
        }
    }

    @Deprecated
    public CameraInteraction cameraInteraction() {
        return interaction;
    }

    @Deprecated
    public CameraLiveControl cameraLiveControl() {
        return liveControl;
    }

    @Deprecated
    public CameraPlaybackControl cameraPlaybackControl() {
        return playbackControl;
    }

    @Override
    public void create() {
        super.create();
        interaction.create();
    }

    @Override
    public void destroy() {
        super.destroy();
        // Unregistering first stops further camera callbacks into this object for the rest of
        // teardown.
        interaction.camera().unregisterICameraListener(cameraListener);
        interaction.camera().unregisterCameraAVListener(avListener);

        if (sourceMode == SOURCE_MODE_LIVE) {
            if (liveControl != null) {
                liveControl.destroy();
            }
        } else {
            if (playbackControl != null)
                playbackControl.destroy();
        }
        interaction.destroy();
    }

    @Override
    public void pause() {
        super.pause();
        interaction.pause();
        // Pause drops only the AV listener; the connection listener stays, and onCameraConnected
        // checks isActivated() before resuming anything.
        interaction.camera().unregisterCameraAVListener(avListener);

        if (sourceMode == SOURCE_MODE_LIVE) {
            if (liveControl != null) {
                liveControl.pause();
            }
        } else {
            if (playbackControl != null)
                playbackControl.pause();
        }
    }

    @Override
    public int playType() {
        // Live mode reports play type 2 and every other mode 3; the cloud source reports 1.
        if (sourceMode == SOURCE_MODE_LIVE) return 2;
        else return 3;
    }

    @Override
    public void resume() {
        super.resume();
        interaction.resume();
        interaction.camera().registerCameraAVListener(avListener);
        // When the camera is already connected, media resumes immediately; otherwise it waits for
        // receiveUpdateConnectStates to report CONNECTION_STATE_CONNECTED.
        if (interaction.camera().isConnected()) {
            TGLog.i(TAG, "[resume] camera connected, resume media.");
            onCameraConnected();
        } else {
            TGLog.i(TAG, "[resume] camera not connected.");
        }

    }

    private final CameraLiveControl liveControl;
    private final CameraPlaybackControl playbackControl;
    private int sourceMode = SOURCE_MODE_LIVE;

    @Deprecated
    public void setSourceMode(int mode) {
        TGLog.i(TAG, "[setSourceMode] ");
        int oldMode = sourceMode;
        // The new mode is stored before comparing, so an equal mode returns without touching
        // either control.
        sourceMode = mode;
        if (oldMode == sourceMode) return;
        // Live to playback runs only liveControl.pause(); playback to live pauses playback and
        // resumes live.
        if (oldMode == SOURCE_MODE_LIVE) {
            //pause live stream
            liveControl.pause();
        } else {
            //pause playback
            playbackControl.pause();
            //resume live
            liveControl.resume();
        }
    }

}
