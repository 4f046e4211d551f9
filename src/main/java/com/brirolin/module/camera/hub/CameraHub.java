/*
 * Keeps a process-wide registry of camera sessions. initSDK stores the application and installs
 * the Wi-Fi scan and QR code implementations, and getCamera creates and caches a session per uuid.
 * supportDowngrade and downgrade swap a cached WebRTC session for a P2P one. The map and the
 * WebRTC init flag are touched only inside synchronized methods. initSDK, and setUserId for WebRTC
 * devices, must come before the first getCamera: the application is read at the first WebRTC
 * setup, and the user id each time a WebRTC session is made.
 */
package com.brirolin.module.camera.hub;

import android.app.Application;
import android.text.TextUtils;

import com.brirolin.core.data.structure.Device;
import com.brirolin.module.camera.webrtc.WebrtcCamera;
import com.brirolin.module.core.wifi.scan.DefaultWiFiScan;
import com.brirolin.module.core.wifi.scan.WiFiScanManager;
import com.brirolin.module.qrcode.scan.QrCodeBitmap;
import com.brirolin.module.qrcode.scan.QrCodeRecognitionHub;
import com.brirolin.module.qrcode.scan.ZXingQrCodeBitmap;
import com.brirolin.module.qrcode.scan.ZXingQrCodeRecognition;
import com.tg.app.camera.Camera;
import com.tg.app.camera.Cs2Camera;
import com.tg.appcommon.android.TGLog;

import java.util.HashMap;

/**
 * Keeps one camera session per device (by uuid): a WebRTC one where the device offers WebRTC, until
 * it is downgraded to P2P, a P2P one otherwise.
 */
public class CameraHub {

    private static final String TAG = "CameraHub";

    private static final CameraHub INSTANCE = new CameraHub();

    /**
     * Keyed by uuid. Nothing here removes an entry, and only downgrade replaces one.
     */
    private final HashMap<String, Camera> cameras = new HashMap<>();

    private Application application;

    private int userId;

    private boolean webrtcInitialized = false;

    public static CameraHub getInstance() {
        return INSTANCE;
    }

    /**
     * Installs the SDK's own Wi-Fi scan, QR code bitmap and QR code recognition, which other parts
     * look up.
     */
    public void initSDK(Application application) {
        TGLog.i(TAG, "[initSDK] ");
        this.application = application;
        WiFiScanManager.setWiFiScan(new DefaultWiFiScan());
        QrCodeBitmap.setQrCodeBitmapImpl(new ZXingQrCodeBitmap());
        QrCodeRecognitionHub.register(ZXingQrCodeRecognition::new);
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * Null for a device without uuid, or without DID where it gets no WebRTC session. A device
     * whose abilities name WebRTC gets a WebRTC session where WebRTC can be set up, a P2P one
     * otherwise. A kept session takes the device's current password.
     */
    public synchronized Camera getCamera(Device device) {
        if (device == null || TextUtils.isEmpty(device.getUuid())) {
            TGLog.i(TAG, "[getCamera] no uuid: " + device);
            return null;
        }
        Camera camera = cameras.get(device.getUuid());
        if (camera == null) {
            // The test is a substring match after lower-casing, so abilities such as "P2P,WebRTC"
            // match. A failed WebRTC setup leaves camera null and falls through to P2P.
            if (device.getAbilities() != null && device.getAbilities().toLowerCase().contains("webrtc")) {
                camera = webrtcCamera(device);
            }
            if (camera == null) {
                if (TextUtils.isEmpty(device.getP2pId())) {
                    TGLog.i(TAG, "[getCamera] no DID: " + device);
                    // Nothing is cached on this path, so a later call with a device that has a DID
                    // tries again.
                    return null;
                }
                camera = new Cs2Camera(device.getUuid(), device.getP2pId(), device.getName(), device.getPassword());
            }
            setUp(camera, device);
            cameras.put(device.getUuid(), camera);
        } else if (!TextUtils.isEmpty(device.getPassword())) {
            // An empty password keeps the previous checkPwd. The id, key and type set by setUp are
            // not refreshed for a cached session.
            camera.checkPwd = device.getPassword();
        }
        return camera;
    }

    private void setUp(Camera camera, Device device) {
        camera.deviceId = device.getId();
        camera.desKey = device.getDecryptKey();
        camera.setDevice_type(device.getDeviceType());
    }

    /**
     * A device in a WebRTC session falls back to P2P where it has a DID.
     */
    public synchronized boolean supportDowngrade(Device device) {
        return device != null && !TextUtils.isEmpty(device.getUuid()) && !TextUtils.isEmpty(device.getP2pId())
                && cameras.get(device.getUuid()) instanceof WebrtcCamera;
    }

    /**
     * Replaces the device's WebRTC session by a P2P one.
     */
    public synchronized Camera downgrade(Device device) {
        // Expects a device that passed supportDowngrade, and a null device throws here. The
        // previous session is only overwritten in the map; nothing here stops it.
        Camera camera = new Cs2Camera(device.getUuid(), device.getP2pId(), device.getName(), device.getPassword());
        setUp(camera, device);
        cameras.put(device.getUuid(), camera);
        return camera;
    }

    /**
     * WebRTC is set up here, on first use, as its native library exists only on devices; null
     * where it cannot be.
     */
    private Camera webrtcCamera(Device device) {
        try {
            // The flag is set only after initSDK returns, so an init that throws is tried again
            // for the next WebRTC device. A constructor failure after a successful init leaves the
            // flag set.
            if (!webrtcInitialized) {
                WebrtcCamera.initSDK(application);
                webrtcInitialized = true;
            }
            return new WebrtcCamera(String.valueOf(userId), device.getUuid(), device.getName(),
                    device.getPassword(), "[]");
        } catch (Throwable throwable) {
            // Catching Throwable also covers Errors such as UnsatisfiedLinkError from a missing
            // native library, which catching Exception would not.
            TGLog.i(TAG, "[webrtcCamera] failed: " + throwable);
            return null;
        }
    }
}
