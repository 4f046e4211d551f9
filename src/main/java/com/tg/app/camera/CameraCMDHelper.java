/*
 * Wraps a Camera and sends it a stream-control request of type 0x320 for a channel and a one-byte
 * quality, doing nothing when no camera is held.
 */
package com.tg.app.camera;

public class CameraCMDHelper {

    private Camera camera;

    public CameraCMDHelper(Camera camera) {
        this.camera = camera;
    }

    public void setStreamCtrlCMD(int channel, int quality){
        if (camera != null){
            camera.sendIOCtrl(0x320, AVIOCTRLDEFs.SMsgAVIoctrlSetStreamCtrlReq.parseContent(
                    channel, (byte) quality));
        }
    }
}
