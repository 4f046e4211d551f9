/*
 * Deprecated base for media sources that tracks a simple lifecycle state and holds data, state and
 * first-frame listeners. create, resume, pause and destroy only log and set the state field, which
 * isActivated and isDestroyed read. Subclasses use the protected listeners and call
 * notifyFirstFrameReceived, which fires the first-frame listener at most once per instance.
 */
package com.brirolin.module.media.source.api;

import com.tg.appcommon.android.TGLog;

@Deprecated
public class MediaSource {

    protected static final String TAG = "MediaSource";

    /**
     * Instance fields are initialised in declaration order, so these are set before
     * lifeCycleStatus takes the create value from them.
     */
    protected int LIFECYCLE_STATUS_CREATE = 0;
    protected int LIFECYCLE_STATUS_RESUME = 1;
    protected int LIFECYCLE_STATUS_PAUSE = 2;
    protected int LIFECYCLE_STATUS_DESTROY = 3;

    protected MediaSourceDataListener mediaSourceDataListener;
    protected MediaSourceStateListener mediaSourceStateListener;
    private MediaSourceFirstFrameListener firstFrameListener;
    /**
     * Never reset, not even by create or resume, so the first-frame notice happens once for the
     * object's whole life.
     */
    private boolean firstFrameNotified = false;

    //==================================================================================================================
    //------生命周期
    protected int lifeCycleStatus = LIFECYCLE_STATUS_CREATE;

    //==================================================================================================================

    @Deprecated
    public void create() {
        TGLog.i(TAG, "[create] ==================");
        lifeCycleStatus = LIFECYCLE_STATUS_CREATE;
    }

    @Deprecated
    public void destroy() {
        TGLog.i(TAG, "[destroy] ==================");
        // The prior state is not checked, so calling resume after destroy makes the source
        // activated again.
        lifeCycleStatus = LIFECYCLE_STATUS_DESTROY;
    }

    /**
     * 是否被激活 create or resume 才是激活相
     */
    @Deprecated
    public boolean isActivated() {
        // A new instance counts as activated because its status starts at create; pause and
        // destroy both deactivate it.
        return lifeCycleStatus == LIFECYCLE_STATUS_CREATE || lifeCycleStatus == LIFECYCLE_STATUS_RESUME;
    }

    @Deprecated
    public boolean isDestroyed() {
        return lifeCycleStatus == LIFECYCLE_STATUS_DESTROY;
    }

    /**
     * 通知首帧已到达
     */
    protected void notifyFirstFrameReceived() {
        if (firstFrameNotified) {
            return;
        }
        // The flag is set even when no listener is attached, so a listener registered after the
        // first frame never receives the call.
        firstFrameNotified = true;

        if (firstFrameListener != null) {
            firstFrameListener.onReceiveFirstFrame();
        }
    }

    @Deprecated
    public void pause() {
        TGLog.i(TAG, "[pause] ==================");
        lifeCycleStatus = LIFECYCLE_STATUS_PAUSE;
    }

    @Deprecated
    public void resume() {
        TGLog.i(TAG, "[resume] ==================");
        lifeCycleStatus = LIFECYCLE_STATUS_RESUME;
    }

    //==================================================================================================================
    //---------------------------------------------------------------------------------------------------------------------
    //------Listener
    @Deprecated
    public void setFirstFrameListener(MediaSourceFirstFrameListener firstFrameListener) {
        this.firstFrameListener = firstFrameListener;
    }

    @Deprecated
    public void setMediaSourceDataListener(MediaSourceDataListener mediaSourceDataListener) {
        this.mediaSourceDataListener = mediaSourceDataListener;
    }

    @Deprecated
    public void setMediaSourceStateListener(MediaSourceStateListener mediaSourceStateListener) {
        this.mediaSourceStateListener = mediaSourceStateListener;
    }

    //==================================================================================================================
    //----播放属性
    @Deprecated
    public int playType() {
        // Fixed value in this base class; the method is not final, so a subclass may return its
        // own.
        return 2;
    }
}
