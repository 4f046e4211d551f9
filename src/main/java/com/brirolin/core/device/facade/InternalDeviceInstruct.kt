/*
 * Sends DeviceInstruct's instructions through the Camera given to setCamera, turning null data
 * into an empty array. When no camera is set or it is not connected, the instruction is dropped
 * with only a log line, and its request then ends by timeout.
 */
package com.brirolin.core.device.facade

import com.tg.app.camera.Camera
import com.tg.appcommon.android.TGLog

internal class InternalDeviceInstruct : DeviceInstruct() {
    private var camera: Camera? = null


    fun setCamera(camera: Camera?) {
        this.camera = camera
    }

    override fun sendInternal(instruction: Instruction) {

        val cam = this.camera
        if (null == cam || !cam.isConnected) {
            TGLog.i(TAG_APP_INTERNAL,"[sendInternal] not connected !")
            return
        }

        TGLog.i(TAG_APP_INTERNAL, "[sendInternal] ID = 0x${instruction.id.toString(16)}")

        val sendData = when(instruction.data) {
            null -> ByteArray(0)
            else -> instruction.data
        }

        camera?.sendIOCtrl(instruction.id, sendData)
    }
}


private const val TAG_APP_INTERNAL = "Internal_DeviceInstruct_"
