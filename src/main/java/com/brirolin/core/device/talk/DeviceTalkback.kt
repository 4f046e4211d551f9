/*
 * Runs two-way talk from the phone to a device through a DeviceFacade. start checks the record
 * permission, listens for device responses, sends the speak request when connected, and after one
 * second starts the microphone. Each recorded buffer goes through the current Transform, whose
 * consumer sends it to the device while connected. Replies to the speak request become Ret values
 * for the status observer, and a busy channel stops the talk on the main thread. stop cancels
 * pending delayed work, pauses recording and removes the response listener.
 */
package com.brirolin.core.device.talk

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.ActivityCompat
import androidx.core.util.Consumer
import com.brirolin.base.toolkit.GlobalApplicationContext
import com.brirolin.core.data.structure.Ret
import com.brirolin.core.device.facade.DeviceFacade
import com.brirolin.core.device.facade.Instruction
import com.brirolin.core.media.render.AudioMode
import com.tg.app.camera.AVIOCTRLDEFs
import com.tg.appcommon.android.TGLog
import com.tg.data.media.AudioRecorder
import com.tg.data.media.OnICameraRecordListener

/**
 * 设备端对讲功能
 */
class DeviceTalkback(private val facade: DeviceFacade) {

    companion object {
        const val ERROR_PERMISSION_NOT_GRANTED = -1

        const val ERROR_CHANNEL_BEING_USED = -2
    }

    /**
     * Receives one Ret per outcome: a denied permission, or a handled reply to the speak request;
     * only the latest consumer set is kept.
     */
    private var statusConsumer: Consumer<Ret>? = null

    var started: Boolean = false
        private set

    /**
     * Defaults to pass-through; start replaces this transform's consumer with the sender to the
     * device, so a transform set after start has no consumer and its output is dropped.
     */
    private var transform: Transform = PassthroughTransform()

    /**
     * Read only in start: MODE_IN_COMMUNICATION makes the recorder be created with its flag set to
     * true, any other mode with false.
     */
    var mode: AudioMode = AudioMode.MODE_NORMAL

    private var audioRecorder: AudioRecorder? = null

    /**
     * 观测状态
     */
    fun observeStatus(consumer: Consumer<Ret>) {
        this.statusConsumer = consumer
    }

    /**
     * 配置流式转换
     */
    fun setTransform(transform: Transform) {
        this.transform = transform
    }

    /**
     * 启动对讲
     */
    fun start() {
        TGLog.i("DeviceTalkback_", "[start] ...")
        // Runtime permission checks exist only from Android M; on older versions the manifest
        // grant is enough, so this step is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permit = ActivityCompat.checkSelfPermission(
                GlobalApplicationContext.application(),
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED

            if (!permit) {
                TGLog.i("DeviceTalkback_", "[start] no audio permission")
                statusConsumer?.accept(Ret(false, ERROR_PERMISSION_NOT_GRANTED, "audio record permission not granted"))
                return
            }
        }

        started = true

        audioRecorder = AudioRecorder.getInstance().also {
            it?.createDefaultAudio(mode == AudioMode.MODE_IN_COMMUNICATION)
        }

        facade.instruct.observeOnReceive(this.instructionListener)

        // When not connected no speak request is sent here, yet recording and forwarding are still
        // set up; buffers are then dropped by the connected check below.
        if (facade.connected()) {
            facade.cameraDoNotUseMe?.startSpeaking()

            TGLog.i("DeviceTalkback_", "[start] instruction sent")
        }

        transform.consumer = Consumer {
            if (facade.connected()) {
                facade.cameraDoNotUseMe?.sendAudioData(it)
            }
        }

        // Recording begins one second after the speak request; stop removes this post if it has
        // not run yet.
        handler.postDelayed({
            this.audioRecorder?.startRecord(this.recordListener)
        }, 1000)

    }

    /**
     * 停止对讲
     */
    fun stop() {
        TGLog.i("DeviceTalkback_", "[stop] ")
        started = false
        // A recording start still waiting must not begin after the talk has ended.
        handler.removeCallbacksAndMessages(null)

        if (audioRecorder?.status == AudioRecorder.Status.STATUS_START) {
            audioRecorder?.pauseRecord()
        }

        facade.instruct.unObserveOnReceive(this.instructionListener)
        facade.cameraDoNotUseMe?.stopSpeaking()
    }

    fun enableAEC() {
    }

    private val instructionListener = Consumer<Instruction> {
        this.handleResponse(it)
    }

    private val recordListener = OnICameraRecordListener {
        this.transform.emit(it)
    }

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Only instructions with id 1 and a payload are parsed as an error response; other commands
     * and other err values are ignored without notifying the observer.
     */
    private fun handleResponse(instruction: Instruction) {
        val id = instruction.id
        val data = instruction.data

        if (id == 1 && data != null) {
            val errorResp = AVIOCTRLDEFs.Tcis_ErrorResp(data)
            val tag = errorResp.cmd

            when (tag) {
                818 -> {
                    // Speak Resp 处理
                    TGLog.i("DeviceTalkback_", "[onReceiveResponse] errorResp.cmd = ${errorResp.cmd}")
                    TGLog.i("DeviceTalkback_", "[onReceiveResponse] errorResp.err = ${errorResp.err}")
                    val err = errorResp.err

                    when (err) {
                        0 -> {
                            //Ok.
                            statusConsumer?.accept(Ret(true))
                        }
                        3 -> {
                            // An err of 3 falls back to the older speak request and still reports
                            // success to the observer.
                            startSpeakingOld()
                            statusConsumer?.accept(Ret(true))
                        }
                        7 -> {
                            // stop runs later on the main thread, so the failure below is reported
                            // first, from inside this listener callback.
                            handler.post {
                                this.stop()
                            }
                            //Channel 1 being used
                            statusConsumer?.accept(Ret(false, ERROR_CHANNEL_BEING_USED, "talkback channel is already in use"))
                        }
                    }
                }
                else -> {
                }
            }
        }
    }

    private fun startSpeakingOld() {
        facade.cameraDoNotUseMe?.let {
            it.startSpeakingOld()
        }
    }
}
