/*
 * Drives one device's connection through a camera object and reports each change to registered
 * observers as a ConnectStatus. connect() either uses cached device info or queries it first;
 * after the query, configureCamera() gets the camera from CameraHub and attaches the listener, and
 * connectCamera() starts the link or confirms it. Camera state callbacks flow into
 * handleCameraConnectStatusUpdate(), which maps each state to a status, downgrades the camera,
 * fetches the password again, or schedules a reconnect through reconnectStrategy. The
 * connectRequested flag is set by connect() and cleared by disconnect(), and it gates both the
 * query result and failure handling. Two main-looper handlers hold the delayed reconnect and
 * FAILED notices so that each can be cancelled.
 */
package com.brirolin.core.device.facade

import android.os.Handler
import android.os.Looper
import androidx.core.util.Consumer
import com.brirolin.base.toolkit.address
import com.brirolin.core.data.structure.Device
import com.brirolin.core.data.structure.Resp
import com.brirolin.module.camera.hub.CameraHub
import com.brirolin.module.camera.query.DeviceCoreQuery
import com.tg.app.camera.Camera
import com.tg.appcommon.android.TGLog
import com.tg.data.media.OnICameraListener

class DeviceFacade(val deviceId: String) {

    /**
     * Filled by queryDeviceInfo(); while it is null, connect() runs a query instead of connecting.
     */
    private var device: Device? = null
    /**
     * Set on a wrong-password state so the next configureCamera() pushes the newly queried
     * password to the existing camera, then cleared there.
     */
    private var passwordResendRequired = false
    private val internalInstruct = InternalDeviceInstruct()
    /**
     * Holds only the delayed connect() retry; kept apart from notifyHandler so each kind of
     * pending work can be cancelled alone.
     */
    private val reconnectHandler = Handler(Looper.getMainLooper())
    private val notifyHandler = Handler(Looper.getMainLooper())
    /**
     * A set, so an observer added twice is still notified once per status.
     */
    private val observers = HashSet<Consumer<ConnectStatus>>()
    private var logPrefix = ""

    /**
     * True between connect() and disconnect(); a query result or failure state that arrives
     * outside that window does not lead to a connect.
     */
    private var connectRequested = false

    /**
     * Exposes the same object that registerCameraListener() points at the current camera.
     */
    val instruct: DeviceInstruct = internalInstruct

    @Deprecated("对接新通信底层后，不再对外暴露！")
    var cameraDoNotUseMe: Camera? = null

    /**
     * Consulted through shouldReconnect() on failure and wrong-password states, and reset() when
     * the device connects or asks to disconnect.
     */
    var reconnectStrategy: ReconnectStrategy = LimitReconnectStrategy()

    /**
     * The same listener instance is used to register and to unregister, so removal matches what
     * was added.
     */
    private val cameraListener = object : OnICameraListener {
        override fun receiveIOCtrlData(ioType: Int, data: ByteArray?) {
            this@DeviceFacade.handleCameraIoCommand(ioType, data)
        }

        override fun receiveUpdateConnectStates(failCode: Int) {
            this@DeviceFacade.handleCameraConnectStatusUpdate(failCode)
        }
    }

    /**
     * Last status sent to observers, written in notifyObservers() before any observer runs.
     */
    var status: Status = Status.NONE

    init {
        logPrefix = address()
        TGLog.i(TAG, "[$logPrefix][$deviceId][init]")
    }

    private fun notifyObservers(connectStatus: ConnectStatus) {
        // Set first so an observer that reads status inside accept() sees the new value.
        status = connectStatus.status
        observers.forEach {
            try {
                it.accept(connectStatus)
            } catch (e: Throwable) {
                TGLog.i(TAG, "[$logPrefix][$deviceId][notify] FAILED to observer = $it, error = $e")
                Handler(Looper.getMainLooper()).post {
                    throw IllegalStateException("Failed notify connect status: ", e)
                }
            }
        }
    }

    private fun connectCamera() {
        // If the camera already reports connected, observers get SUCCESS at once instead of a new
        // connect() call.
        val connected = connected()
        if (connected) {
            TGLog.i(TAG, "[$logPrefix][$deviceId][connectInternal] connected, notify")
            notifyObservers(ConnectStatus(deviceId, Status.SUCCESS))
        } else {
            TGLog.i(TAG, "[$logPrefix][$deviceId][connectInternal] invoke camera.connect() ...")
            // With no camera this does nothing; otherwise the outcome arrives later through
            // receiveUpdateConnectStates.
            cameraDoNotUseMe?.connect()
        }
    }

    private fun downgrade() {
        TGLog.i(TAG, "[$logPrefix][$deviceId][downgrade] ")
        device?.let {
            val supportDowngrade = CameraHub.getInstance().supportDowngrade(it)
            if (supportDowngrade) {
                // The old camera is detached before the swap, so its later callbacks no longer
                // reach this facade.
                unregisterCameraListener()
                val camera = CameraHub.getInstance().downgrade(it)
                camera?.let {
                    TGLog.i(TAG, "[$logPrefix][$deviceId][downgrade] success, forward to new camera instance : $it")
                    // 清空消息
                    notifyHandler.removeCallbacksAndMessages(null)
                    // Without this, a retry still pending from the old camera would call connect()
                    // up to 5000 ms later, on top of the new attempt.
                    reconnectHandler.removeCallbacksAndMessages(null)
                    // 使用新实例，建立连接
                    this.cameraDoNotUseMe = it
                    registerCameraListener()
                    connectCamera()
                }
            } else {
                TGLog.i(TAG, "[$logPrefix][$deviceId][downgrade] failed, not support.")
            }
        } ?: TGLog.i(TAG, "[$logPrefix][$deviceId][downgrade] failed, empty device info !")
    }

    private fun queryDeviceInfo() {
        TGLog.i(TAG, "[$logPrefix][$deviceId][queryDeviceInfo] ")
        // The callback runs later, so connectRequested is read when the result arrives, not when
        // the query starts.
        DeviceCoreQuery.querySingle(deviceId) {
            if (it.success) {
                device = it.data
                TGLog.i(TAG, "[$logPrefix][$deviceId][queryDeviceInfo] success,  device = $device")
                // A disconnect() while the query ran leaves the camera unattached and unconnected.
                if (connectRequested) {
                    configureCamera()
                    connectCamera()
                }
            } else {
                TGLog.i(TAG, "[$logPrefix][$deviceId][queryDeviceInfo] failed, $it")
                // A failed lookup goes straight to FAILED without consulting reconnectStrategy; a
                // missing code becomes -1.
                notifyObservers(ConnectStatus(deviceId, Status.FAILED, it?.code ?: -1, it?.message ?: ""))
            }
        }
    }

    private fun registerCameraListener() {
        TGLog.i(TAG, "[$logPrefix][$deviceId][registerCameraListener] camera = $cameraDoNotUseMe")
        cameraDoNotUseMe?.let {
            it.registerICameraListener(cameraListener)
            // The instruction object follows whichever camera is registered and is set to null on
            // unregister.
            internalInstruct.setCamera(it)
        }
    }

    private fun unregisterCameraListener() {
        TGLog.i(TAG, "[$logPrefix][$deviceId][unregisterCameraListener] camera = $cameraDoNotUseMe")
        cameraDoNotUseMe?.let {
            it.unregisterICameraListener(cameraListener)
            internalInstruct.setCamera(null)
        }
    }

    fun connect() {
        TGLog.i(TAG, "[$logPrefix][$deviceId][connect] ")
        // Set before the query starts so that its callback knows the connect request still stands.
        connectRequested = true
        // Does nothing when no camera exists yet; configureCamera() registers once it creates one.
        registerCameraListener()
        if (device != null) {
            connectCamera()
        } else {
            queryDeviceInfo()
        }
    }

    fun connected(): Boolean {
        // False when there is no camera.
        return cameraDoNotUseMe?.isConnected == true
    }

    fun disconnect() {
        TGLog.i(TAG, "[$logPrefix][$deviceId][disconnect]")
        connectRequested = false
        // A reconnect or FAILED notice still pending from an earlier failure is dropped.
        reconnectHandler.removeCallbacksAndMessages(null)
        notifyHandler.removeCallbacksAndMessages(null)
        unregisterCameraListener()
        // The listener is removed before disconnecting, so any state callback this triggers is not
        // handled here.
        cameraDoNotUseMe?.disconnect()
    }

    fun observeConnectStatus(observer: Consumer<ConnectStatus>) {
        if (observers.contains(observer).not()) {
            TGLog.i(TAG, "[$logPrefix][$deviceId][observeConnectStatus] $observer")
            observers.add(observer)
        }
    }

    fun unObserveConnectStatus(observer: Consumer<ConnectStatus>) {
        if (observers.contains(observer)) {
            TGLog.i(TAG, "[$logPrefix][$deviceId][unObserveConnectStatus] $observer")
            observers.remove(observer)
        }
    }

    private fun configureCamera() {
        // An existing camera is reused; only a pending password resend is applied, for example
        // after a wrong-password state led to a new query.
        if (cameraDoNotUseMe != null) {
            TGLog.i(TAG, "[$logPrefix][$deviceId][cameraConfigure] camera exist. ")
            TGLog.i(TAG, "[$logPrefix][$deviceId][cameraConfigure] requirePasswordResent = $passwordResendRequired")
            if (passwordResendRequired) {
                // An empty password is sent when the device info has none.
                val password = device?.password ?: ""
                cameraDoNotUseMe?.checkPwd = password
                cameraDoNotUseMe?.reSendPwd()
                passwordResendRequired = false
            }
            TGLog.i(TAG, "[$logPrefix][$deviceId][cameraConfigure] re-send password ${cameraDoNotUseMe?.checkPwd}")
            return
        }
        // On first use CameraHub builds the camera from the queried device; a null result makes
        // requireNotNull throw inside the query callback.
        cameraDoNotUseMe = CameraHub.getInstance().getCamera(device)
        requireNotNull(cameraDoNotUseMe) { "Failed to create camera, please check device info !" }
        TGLog.i(TAG, "[$logPrefix][$deviceId][cameraConfigure] camera = $cameraDoNotUseMe")
        registerCameraListener()
    }

    private fun handleCameraIoCommand(type: Int, data: ByteArray?) {
        // The type is logged in hex; for example, 4097 prints as 0x1001.
        TGLog.i(TAG, "[$logPrefix][$deviceId][handleCameraIoCommand] 0x${type.toString(16)}")
        internalInstruct.onReceiveDeviceInstruction(Instruction(type, data))
    }

    private fun handleCameraConnectStatusUpdate(state: Int) {
        // Branch order matters: downgrade and wrong-password are tested before the final branch,
        // which takes every state not listed here.
        if (Camera.CONNECTION_STATE_REQUIRE_DOWNGRADE == state) {
            TGLog.i(TAG, "[$logPrefix][$deviceId][handleCameraConnectStatusUpdate] CONNECTION_STATE_REQUIRE_DOWNGRADE")
            downgrade()
        } else if (Camera.CONNECTION_STATE_WRONG_PASSWORD == state && reconnectStrategy.shouldReconnect()) {
            // A refused password takes from the same retry budget; once it is spent, the state
            // ends FAILED below instead of looking up and resending the password again.
            TGLog.i(TAG, "[$logPrefix][$deviceId][handleCameraConnectStatusUpdate] CONNECTION_STATE_WRONG_PASSWORD")
            TGLog.i(TAG, "[$logPrefix][$deviceId][handleCameraConnectStatusUpdate] query latest device info ...")
            // Picked up by configureCamera() when the query below succeeds while connectRequested
            // is still true.
            passwordResendRequired = true
            queryDeviceInfo()
        } else if (Camera.CONNECTION_STATE_DEVICE_REQUEST_DISCONNECT == state) {
            TGLog.i(TAG, "[$logPrefix][$deviceId][handleCameraConnectStatusUpdate] CONNECTION_STATE_DEVICE_REQUEST_DISCONNECT")
            // A disconnect requested by the device is not retried; the retry budget is refilled
            // for a later connect().
            reconnectStrategy.reset()
            notifyObservers(ConnectStatus(deviceId, Status.DISCONNECTED_BY_DEVICE))
        } else if (Camera.CONNECTION_STATE_CONNECTED == state) {
            TGLog.i(
                TAG, "[$logPrefix][$deviceId][handleCameraConnectStatusUpdate] CONNECTION_STATE_CONNECTED (using camera: $cameraDoNotUseMe)"
            )
            reconnectStrategy.reset()
            notifyObservers(ConnectStatus(deviceId, Status.SUCCESS))
        } else if (Camera.CONNECTION_STATE_CONNECTING == state) {
            TGLog.i(TAG, "[$logPrefix][$deviceId][handleCameraConnectStatusUpdate] CONNECTION_STATE_CONNECTING")
            notifyObservers(ConnectStatus(deviceId, Status.CONNECTING))
        } else if (Camera.SESSION_TIME_OUT == state || Camera.SESSION_TIME_OUT_FIXED == state) {
            // these states are ignored
        } else {
            TGLog.i(TAG, "[$logPrefix][$deviceId][handleCameraConnectStatusUpdate] FAILED, state = $state")
            // After disconnect(), failures are silent: no RETRYING, no reconnect and no FAILED.
            if (connectRequested.not()) {
                return
            }
            // Example: while budget remains, a failure sends RETRYING with code -1, then connect()
            // runs 5000 ms later; once shouldReconnect() returns false, FAILED with the raw state
            // follows after 1000 ms.
            if (reconnectStrategy.shouldReconnect()) {
                TGLog.i(TAG, "[$logPrefix][$deviceId][handleCameraConnectStatusUpdate] try to reconnect in 5000 ms")
                notifyObservers(ConnectStatus(deviceId, Status.RETRYING, -1, "failed, retrying [${state}, [${cameraDoNotUseMe?.sessionID ?: 0}]]"))
                // Only one reconnect stays pending, so a second failure within 5000 ms restarts
                // the wait.
                reconnectHandler.removeCallbacksAndMessages(null)
                reconnectHandler.postDelayed({
                    TGLog.i(TAG, "[$logPrefix][$deviceId][handleCameraConnectStatusUpdate] invoke connect() ...")
                    connect()
                }, 5000)
            } else {
                TGLog.i(TAG, "[$logPrefix][$deviceId][handleCameraConnectStatusUpdate] no more try, notify failed")
                // Likewise only the latest FAILED notice survives, and disconnect() or downgrade()
                // can still cancel it within the 1000 ms.
                notifyHandler.removeCallbacksAndMessages(null)
                notifyHandler.postDelayed({
                    notifyObservers(ConnectStatus(deviceId, Status.FAILED, state, "connect failed after retry [${cameraDoNotUseMe?.sessionID ?: 0}]"))
                }, 1000)
            }
        }
    }

    private companion object {
        const val TAG = "DeviceFacade_"
    }

}
