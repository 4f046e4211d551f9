/*
 * Wraps one Camera, taken from CameraHub for a checked Device, with a small lifecycle and connect
 * and retry handling. The constructor registers a private listener on the camera. Each IO-control
 * or connect-state event goes through that listener, is dropped once the state is destroyed, is
 * passed on to the added listeners and is then handled here. Connect-state handling chooses what
 * happens next: CONNECTED and SESSION_TIME_OUT_FIXED reset the reconnection strategy,
 * WRONG_PASSWORD fetches the password again and resends it, CONNECTING does nothing, and any other
 * status may post a delayed reconnect on the main-thread handler. connect(), disconnect(),
 * resume() and destroy() share the connectCalled flag and that handler queue, so disconnect() or
 * destroy() drops any retry still waiting.
 */
package com.brirolin.module.camera.hub;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.brirolin.core.backend.service.response.RxResponse;
import com.brirolin.core.data.structure.Device;
import com.brirolin.module.camera.password.DeviceBasicQuery;
import com.brirolin.module.camera.reconnection.NoLimitReconnectionStrategy;
import com.brirolin.module.camera.reconnection.ReconnectionStrategy;
import com.tg.app.camera.AVIOCTRLDEFs;
import com.tg.app.camera.Camera;
import com.tg.appcommon.android.TGLog;
import com.tg.data.media.OnICameraListener;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * 1. 本类用于简化对 Camera 操作, 封装频繁的 connect, disconnect 以及 老式的 resume, pause
 * 2. 本类解析和转发部分 Camera 事件
 *
 * @deprecated 此类已废弃, 不再被推荐使用
 */
@Deprecated
public class CameraInteraction {

    private static final String TAG = "CameraInteraction";

    // Device
    private final Device device;

    // Camera
    private final Camera camera;

    // 托管所有字段, Camera 生命周期
    private int STATE_CREATED = 0,
            STATE_RESUMED = 1,
            STATE_PAUSED = 2,
            STATE_DESTROYED = 3;
    /**
     * Only STATE_DESTROYED is ever compared against in this class. CREATED, RESUMED and PAUSED are
     * recorded but change no behaviour here.
     */
    protected int lifeCycleStatus = STATE_CREATED;

    // Camera 事件监听
    private final OnICameraListener cameraListener;
    /**
     * Listeners are called in the order they were added. addOnICameraListeners keeps duplicates
     * out by equals().
     */
    private final List<OnICameraListener> listeners = new ArrayList<>();

    /**
     * Only delayed reconnect runnables are posted here, so removeCallbacksAndMessages(null) works
     * as "cancel every pending retry".
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 连接重试策略
    private ReconnectionStrategy reconnectionStrategy = new NoLimitReconnectionStrategy();

    /**
     * Set on every connectCamera call and cleared only by disconnect(). resume() and the retry
     * branch both need it to be true before they will connect.
     */
    private boolean connectCalled = false;
    /**
     * Read only in the default retry branch. connect() and resume() still connect when this is
     * false.
     */
    private boolean autoConnect = true;

    /**
     * When false, SESSION_TIME_OUT is dropped before listeners or retry logic see it.
     */
    private boolean transportMedia = true;

    /**
     * Checks are done in order: null device, empty uuid, then id. An id of 0 or less is rejected,
     * so id 0 throws "device id error : 0". Every failure, including CameraHub returning no
     * camera, throws IllegalArgumentException before any listener is registered.
     */
    @Deprecated
    public CameraInteraction(Device device) {
        if (device == null) {
            throw new IllegalArgumentException("device is null");
        }
        if (TextUtils.isEmpty(device.getUuid())) {
            throw new IllegalArgumentException("device uuid is empty");
        }
        if (device.getId() <= 0) {
            throw new IllegalArgumentException("device id error : " + device.getId());
        }

        this.device = device;
        camera = CameraHub.getInstance().getCamera(device);
        if (camera == null) {
            throw new IllegalArgumentException("Failed to create camera, please check device info !");
        }
        TGLog.i(TAG, "[newInstance] device = " + device);
        TGLog.i(TAG, "[newInstance] camera = " + camera);

        // This listener is the single way camera events come into the class, and destroy()
        // unregisters the same instance.
        cameraListener = new OnICameraListener() {
            @Override
            public void receiveIOCtrlData(int type, byte[] data) {
                TGLog.i(TAG, "[receiveIOCtrlData] type = %x", type);

                // 已经 destroy
                if (lifeCycleStatus == STATE_DESTROYED) {
                    TGLog.i(TAG, "[receiveIOCtrlData] destroy, ignore.");
                    return;
                }

                // Raw IO data goes to the added listeners before handleIoCommand, and it is not
                // filtered by transportMedia.
                for (OnICameraListener listener : listeners) {
                    listener.receiveIOCtrlData(type, data);
                }
                handleIoCommand(type, data);
            }

            @Override
            public void receiveUpdateConnectStates(int status) {
                TGLog.i(TAG, "[receiveUpdateConnectStates] %d", status);

                // 已经 destroy
                if (lifeCycleStatus == STATE_DESTROYED) {
                    TGLog.i(TAG, "[receiveUpdateConnectStates] destroy, ignore.");
                    return;
                }
                // Connect states are passed to listeners inside handleConnectStatusUpdate, after
                // the transportMedia filter, unlike IO data above.
                handleConnectStatusUpdate(status);
            }
        };

        // Events can arrive from this point on, even before connect() is called. With
        // connectCalled still false, a failure status then gets no retry.
        this.camera.registerICameraListener(cameraListener);
    }

    @Deprecated
    public void addOnICameraListeners(OnICameraListener listener) {
        // A null or already added listener is ignored.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Deprecated
    public Camera camera() {
        return camera;
    }

    /**
     * The strategy is reset first so an explicit connect starts with a fresh retry budget.
     * connectCamera(true) then reports CONNECTED at once if the camera is already up.
     */
    @Deprecated
    public void connect() {
        if (reconnectionStrategy != null) {
            reconnectionStrategy.reset();
        }
        connectCamera(true);
    }

    @Deprecated
    public boolean connected() {
        return camera.isConnected();
    }

    /**
     * Only sets the state back to CREATED. After destroy() the listener stays unregistered, so
     * camera events do not start arriving again.
     */
    @Deprecated
    public void create() {
        TGLog.i(TAG, "[create] " + this);
        lifeCycleStatus = STATE_CREATED;
    }

    /**
     * The state is set to destroyed first, so any event that comes in while the rest of the
     * teardown runs is ignored. connectCalled is left as it is, so a later resume() would still
     * call connectCamera(true).
     */
    @Deprecated
    public void destroy() {
        TGLog.i(TAG, "[destroy] " + this);
        lifeCycleStatus = STATE_DESTROYED;

        if (reconnectionStrategy != null) {
            reconnectionStrategy.destroy();
        }
        // Drops a retry that is still waiting, so it cannot call camera.connect() after teardown.
        mainHandler.removeCallbacksAndMessages(null);
        camera.unregisterICameraListener(cameraListener);
        camera.disconnect();
    }

    @Deprecated
    public Device device() {
        return device;
    }

    @Deprecated
    public void disconnect() {
        // This must be cleared before camera.disconnect(), or the resulting disconnect status
        // would pass the connectCalled check and queue a retry. A retry already queued is dropped.
        connectCalled = false;
        mainHandler.removeCallbacksAndMessages(null);
        camera.disconnect();
    }

    /**
     * Records the state only. It neither disconnects nor cancels queued retries, so a posted
     * reconnect still runs while paused.
     */
    @Deprecated
    public void pause() {
        TGLog.i(TAG, "[pause] " + this);
        lifeCycleStatus = STATE_PAUSED;
    }

    @Deprecated
    public ReconnectionStrategy reconnectionStrategy() {
        return reconnectionStrategy;
    }

    @Deprecated
    public void removeOnICameraListeners(OnICameraListener listener) {
        // Removing a listener that was never added does nothing.
        if (listener != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Reconnects only if connect() was called and disconnect() was not called since. Unlike
     * connect(), it does not reset the strategy, so retries counted before pausing still count.
     */
    @Deprecated
    public void resume() {
        TGLog.i(TAG, "[resume] connectCalled = " + connectCalled + " , instance = " + this);
        lifeCycleStatus = STATE_RESUMED;
        if (connectCalled) {
            connectCamera(true);
        }
    }

    /**
     * When the camera is not connected the command is dropped with only a log line. Nothing is
     * queued and no error reaches the caller.
     */
    @Deprecated
    public void sendCommand(int type, byte[] data) {
        if (camera.isConnected()) {
            TGLog.i(TAG, "[send] ");
            camera.sendIOCtrl(type, data);
        } else {
            TGLog.i(TAG, "[send] not connected.");
        }
    }

    @Deprecated
    public void setAutoConnect(boolean value) {
        TGLog.i(TAG, "[setAutoConnect] " + value);
        autoConnect = value;
    }

    /**
     * null is accepted. With no strategy, the default branch never retries, and connect() and
     * destroy() skip the strategy calls.
     */
    @Deprecated
    public void setReconnectionStrategy(ReconnectionStrategy reconnectionStrategy) {
        TGLog.i(TAG, "[setReconnectionStrategy] " + reconnectionStrategy);
        this.reconnectionStrategy = reconnectionStrategy;
    }

    @Deprecated
    public void setTransportMedia(boolean value) {
        TGLog.i(TAG, "[setTransportMedia] " + value);
        transportMedia = value;
    }

    //===================
    //  Camera Control
    //===================

    private void connectCamera(boolean checkConnected) {
        // checkConnected is true from connect() and resume() and false from the retry runnable. A
        // retry therefore always calls camera.connect(), even if the camera reports connected.
        connectCalled = true;
        TGLog.i(TAG, "[connect]");

        // 已经 Connected, 不应该再次调用 connect()
        if (checkConnected && camera.isConnected()) {
            TGLog.i(TAG, "[connect] already connected before, notify");
            // Feeding CONNECTED through our own listener runs the same path as a real event: the
            // destroyed check, the forward to listeners and a strategy reset.
            cameraListener.receiveUpdateConnectStates(Camera.CONNECTION_STATE_CONNECTED);
            return;
        }

        TGLog.i(TAG, "[connect] call connect ...");
        // The result arrives later as a connect-state event through cameraListener, not as a
        // return value.
        camera.connect();
    }

    /**
     * Runs when the camera reports a wrong password. It fetches the device record by id, and on
     * success copies it into this Device and pushes the new password and uuid to the camera. A
     * failed or empty response, or an error, is only logged: no retry is scheduled and listeners
     * are not told.
     */
    private void refreshDevicePassword() {
        TGLog.i(TAG, "[refreshDevicePassword] ");
        DeviceBasicQuery.requestPassword(device.getId())
                .subscribe(new Observer<RxResponse<Device>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(RxResponse<Device> rxResponse) {
                        // The request counts as successful only if the response is non-null,
                        // marked successful and has content.
                        if (rxResponse == null || !rxResponse.isSuccess || rxResponse.content == null) {
                            TGLog.i(TAG, "[refreshDevicePassword][onNext] failed to request password.");
                            if (rxResponse != null) {
                                TGLog.i(TAG, "[refreshDevicePassword][onNext] error: " + rxResponse.errorMsg);
                            }
                            return;
                        }

                        TGLog.i(TAG, "[refreshDevicePassword][onNext] before after update = " + device);
                        // The response content is copied into the same Device instance held in the
                        // field. The next lines read its password and uuid from it.
                        device.copy(rxResponse.content);
                        TGLog.i(TAG, "[refreshDevicePassword][onNext] device after update = " + device);

                        TGLog.i(TAG, "[refreshDevicePassword][onNext] re-send password to camera");

                        // 尝试再次连接 ...
                        camera.disableLanSearch(device.getPassword());
                        camera.uid = device.getUuid();
                        camera.reSendPwd();
                    }

                    @Override
                    public void onError(Throwable e) {
                        TGLog.i(TAG, "[refreshDevicePassword][onError] error: " + Log.getStackTraceString(e));
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    //===================
    //  Handle
    //===================

    private static void logConnectState(int status) {
        // Logging only, with no side effects. Values not listed fall to default and are logged by
        // number.
        switch (status) {
            case Camera.CONNECTION_STATE_CONNECTED: {
                TGLog.i(TAG, "[receiveUpdateConnectStates] ============== CONNECTION_STATE_CONNECTED");
                break;
            }
            case Camera.CONNECTION_STATE_CONNECTING: {
                TGLog.i(TAG, "[receiveUpdateConnectStates] ============== CONNECTION_STATE_CONNECTING");
                break;
            }
            case Camera.CONNECTION_STATE_TIMEOUT: {
                TGLog.i(TAG, "[receiveUpdateConnectStates] ============== CONNECTION_STATE_TIMEOUT");
                break;
            }
            case Camera.CONNECTION_STATE_DISCONNECTED: {
                TGLog.i(TAG, "[receiveUpdateConnectStates] ============== CONNECTION_STATE_DISCONNECTED");
                break;
            }
            case Camera.CONNECTION_STATE_WRONG_PASSWORD: {
                TGLog.i(TAG, "[receiveUpdateConnectStates] ============== CONNECTION_STATE_WRONG_PASSWORD");
                break;
            }
            case Camera.CONNECTION_STATE_CONNECT_FAILED: {
                TGLog.i(TAG, "[receiveUpdateConnectStates] ============== CONNECTION_STATE_CONNECT_FAILED");
                break;
            }
            case Camera.CONNECTION_STATE_UNKNOWN_DEVICE: {
                TGLog.i(TAG, "[receiveUpdateConnectStates] ============== CONNECTION_STATE_UNKNOWN_DEVICE");
                break;
            }
            case Camera.CONNECTION_STATE_UNSUPPORTED: {
                TGLog.i(TAG, "[receiveUpdateConnectStates] ============== CONNECTION_STATE_UNSUPPORTED");
                break;
            }
            case Camera.CONNECTION_STATE_SESSION_CLOSED_TIMEOUT: {
                TGLog.i(TAG, "[receiveUpdateConnectStates] ============== CONNECTION_STATE_SESSION_CLOSED_TIMEOUT");
                break;
            }
            case Camera.CONNECTION_STATE_SESSION_TIMEOUT: {
                TGLog.i(TAG, "[receiveUpdateConnectStates] ============== CONNECTION_STATE_SESSION_TIMEOUT");
                break;
            }
            case Camera.CONNECTION_STATE_NONE: {
                TGLog.i(TAG, "[receiveUpdateConnectStates] ============== CONNECTION_STATE_NONE");
                break;
            }
            case Camera.CONNECTION_STATE_SESSION_CONNECTED: {
                TGLog.i(TAG, "[receiveUpdateConnectStates] ============== CONNECTION_STATE_SESSION_CONNECTED");
                break;
            }
            case Camera.SESSION_TIME_OUT: {
                TGLog.i(TAG, "[receiveUpdateConnectStates] ============== SESSION_TIME_OUT");
                break;
            }
            case Camera.SESSION_TIME_OUT_FIXED: {
                TGLog.i(TAG, "[receiveUpdateConnectStates] ============== SESSION_TIME_OUT_FIXED");
                break;
            }
            default: {
                TGLog.i(TAG, "[receiveUpdateConnectStates] ============== UNKNOWN_STATUS = " + status);
                break;
            }
        }
    }

    /**
     * Only type 0x001 is parsed, as an error response whose command and error code are logged.
     * Every other type is logged and ignored here, after listeners already got it.
     */
    private void handleIoCommand(int type, byte[] data) {
        TGLog.i(TAG, "[handleCameraIoCommand]  %x", type);

        // 错误响应
        if (0x001 == type) {
            AVIOCTRLDEFs.Tcis_ErrorResp resp = new AVIOCTRLDEFs.Tcis_ErrorResp(data);
            TGLog.i(TAG, "[handleCameraIoCommand] [ERROR] cmd %x", resp.cmd);
            TGLog.i(TAG, "[handleCameraIoCommand] [ERROR] err " + resp.err);
        }
    }

    /**
     * The steps run in a fixed order: log, apply the transportMedia filter, pass the status to
     * listeners, then decide on a retry. So listeners always see a status before any retry for it
     * is posted.
     */
    private void handleConnectStatusUpdate(int status) {
        logConnectState(status);

        // 非媒体传输, 忽略 SESSION_TIME_OUT
        if (!transportMedia) {
            // Only SESSION_TIME_OUT is swallowed here. It never reaches listeners or the retry
            // logic below, so it causes no reconnect.
            if (status == Camera.SESSION_TIME_OUT) {
                TGLog.i(TAG, "[handleCameraConnectStatusUpdate] ignore SESSION_TIME_OUT , because not media transport.");
                return;
            }
        }

        for (OnICameraListener listener : listeners) {
            listener.receiveUpdateConnectStates(status);
        }

        // 决定是否进行重连
        switch (status) {
            case Camera.CONNECTION_STATE_CONNECTED: {
                TGLog.i(TAG, "[handleCameraConnectStatusUpdate] successful connected ...");
                // 重连成功, 重新计数
                if (reconnectionStrategy != null) {
                    reconnectionStrategy.reset();
                }
                break;
            }
            // No retry is posted while connecting. A later final status decides.
            case Camera.CONNECTION_STATE_CONNECTING: {
                TGLog.i(TAG, "[handleCameraConnectStatusUpdate] still connecting ...");
                break;
            }
            case Camera.SESSION_TIME_OUT_FIXED: {
                TGLog.i(TAG, "[handleCameraConnectStatusUpdate] session resume again");

                // session 又恢复了
                if (reconnectionStrategy != null) {
                    reconnectionStrategy.reset();
                }
                // Listeners already got the raw SESSION_TIME_OUT_FIXED above. This second call,
                // with CONNECTED, tells them the session counts as connected again.
                for (OnICameraListener listener : listeners) {
                    listener.receiveUpdateConnectStates(Camera.CONNECTION_STATE_CONNECTED);
                }
                break;
            }

            // No delayed reconnect is posted here. Recovery depends on reSendPwd after the
            // password fetch succeeds.
            case Camera.CONNECTION_STATE_WRONG_PASSWORD: {
                TGLog.i(TAG, "[handleCameraConnectStatusUpdate] wrong password ...");
                refreshDevicePassword();
                break;
            }

            // Covers every status not listed above, such as timeout, disconnected, connect failed,
            // unknown device, and SESSION_TIME_OUT when transportMedia is true.
            default: {
                // 用户不要求重连
                if (!connectCalled) {
                    TGLog.i(TAG, "[handleCameraConnectStatusUpdate][Need-Retry] user not call connect() before.");
                    return;
                }

                // 关闭自动重连
                if (!autoConnect) {
                    TGLog.i(TAG, "[handleCameraConnectStatusUpdate][Need-Retry] autoConnect is disabled.");
                    return;
                }

                // 无重连策略
                if (reconnectionStrategy == null) {
                    TGLog.i(TAG, "[handleCameraConnectStatusUpdate][Need-Retry] strategy is null.");
                    return;
                }

                // 尝试重连在一定时间后
                if (reconnectionStrategy.shouldReconnect()) {
                    TGLog.i(TAG, "[handleCameraConnectStatusUpdate][Retry] retry in " + reconnectionStrategy.delay() + " ms");
                    // Clears any earlier queued retry so at most one is waiting. For example, with
                    // a 3000 ms delay, failure events 100 ms apart leave one connect about 3100 ms
                    // after the first event.
                    mainHandler.removeCallbacksAndMessages(null);
                    mainHandler.postDelayed(() -> connectCamera(false), reconnectionStrategy.delay());
                } else {
                    TGLog.i(TAG, "[handleCameraConnectStatusUpdate][Retry] no more retry told by strategy. " + reconnectionStrategy);
                }
                break;
            }
        }
    }
}
