/*
 * Tracks requests sent to a device and matches the device's replies to them. A caller builds a
 * request with create and the Builder, whose send hands it to enqueue. enqueue lists the request
 * as pending, schedules its timeout on the main looper and passes an Instruction to the subclass's
 * sendInternal. Replies come back through onReceiveDeviceInstruction. It first notifies the legacy
 * listeners, then resolves a pending request either from a common response (id 1) or by matching
 * the reply id. deliverResponse then calls that request's consumer and drops the request, so only
 * one result reaches each request.
 */
package com.brirolin.core.device.facade

import android.os.Handler
import android.os.Looper
import androidx.core.util.Consumer
import com.brirolin.core.data.structure.Resp
import com.tg.app.camera.AVIOCTRLDEFs
import com.tg.appcommon.android.TGLog
import java.util.LinkedList

/**
 * DEVICE指令
 *
 */
abstract class DeviceInstruct {

    /**
     * 请求 & 等待回复
     * ***/
    private val pendingRequests: MutableList<InstructionRequest> = LinkedList()
    /**
     * Runs the request timeouts, so a timeout result reaches its consumer on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * 构造DEVICE指令
     *
     * @param requestId     指令ID
     * **/
    fun create(requestId: Int): InstructionRequest.Builder {
        return InstructionRequest.Builder(requestId, this)
    }

    /**
     * 监听DEVICE返回的消息
     *
     * @param listener   监听
     * **/
    @Deprecated("Use create() instead", ReplaceWith("create(requestId)"))
    fun observeOnReceive(listener: Consumer<Instruction>) {
        TGLog.i(TAG_APP, "[observeOnReceive] $listener")
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    /**
     * 通知收到指定DEVICE的消息
     *
     * @param instruction   消息
     * **/
    fun onReceiveDeviceInstruction(instruction: Instruction) {
        // Legacy listeners see every incoming instruction, common responses included, before any
        // pending request is resolved.
        listeners.forEach {
            it.accept(instruction)
        }

        TGLog.i(TAG_APP, "[onReceiveDeviceInstruction] id = 0x${instruction.id.toString(16)}")
        // Id 1 is a common response. Its cmd names the instruction it answers and is used as the
        // serial number, which works because a request's serial number equals its instruction id.
        if (1 == instruction.id) {
            TGLog.i(TAG_APP, "[onReceiveDeviceInstruction] this is common response")

            val err = AVIOCTRLDEFs.Tcis_ErrorResp(instruction.data)
            TGLog.i(TAG_APP, "[onReceiveDeviceInstruction]   [common-response] cmd = 0x${err.cmd.toString(16)}")
            TGLog.i(TAG_APP, "[onReceiveDeviceInstruction]   [common-response] err = ${err.err}")
            TGLog.i(TAG_APP, "[onReceiveDeviceInstruction]   [common-response] serialNumber = 0x${err.cmd.toString(16)}")

            // A zero error code counts as success, and the consumer gets the whole raw payload.
            // Otherwise it gets the device's error code and message.
            if (err.err == 0) {
                TGLog.i(TAG_APP, "[onReceiveDeviceInstruction]   [common-response] success.")
                deliverResponse(err.cmd, Resp.success(instruction.data))

            } else {
                TGLog.i(TAG_APP, "[onReceiveDeviceInstruction]   [common-response] error: ${err.asMessage()}")
                deliverResponse(err.cmd, Resp.error(err.err, err.asMessage()))
            }

        } else {
            // Other replies resolve the request whose responseId they carry. For example, reply
            // 0x0301 resolves the request sent as 0x0300, which follows the default responseId.
            val serialNumber = pendingRequests.find { it.responseId == instruction.id }?.serialNumber ?: return
            TGLog.i(TAG_APP, "[onReceiveDeviceInstruction] serialNumber = 0x${serialNumber.toString(16)}")
            deliverResponse(serialNumber, Resp.success(instruction.data))
        }
    }

    /**
     * 向指定DEVICE发送指令
     *
     * @param instruction   指令
     *
     */
    @Deprecated("Use create() instead", ReplaceWith("create(requestId)"))
    fun send(instruction: Instruction) {
        sendInternal(instruction)
    }

    /**
     * 取消监听DEVICE返回的消息
     *
     * @param listener   监听
     * **/
    @Deprecated("Use create() instead", ReplaceWith("create(requestId)"))
    fun unObserveOnReceive(listener: Consumer<Instruction>) {
        TGLog.i(TAG_APP, "[unObserveOnReceive] $listener")
        if (listeners.contains(listener)) {
            listeners.remove(listener)
        }
    }

    private fun enqueue(request: InstructionRequest) {
        val id = request.instructionId
        TGLog.i(TAG_APP,"[enqueue][0x${id.toString(16)}] request.detail = $request")

        // Serial numbers equal instruction ids, so only one pending request per instruction id is
        // allowed. A second 0x0300 sent while the first still waits is answered at once with code
        // 11 and is never sent.
        val requestEnqueued = pendingRequests.any { it.serialNumber == request.serialNumber }

        if (requestEnqueued) {
            TGLog.i(TAG_APP, "[enqueue][0x${id.toString(16)}] same request exist.")
            val errResp = Resp.error<ByteArray>(
                11,
                "request with same instructionId already exist, try again later."
            )
            request.consumer.accept(errResp)
            return
        }

        // The request is listed before sendInternal runs, so it is already pending when any reply
        // is matched.
        pendingRequests.add(request)
        // This timeout is never cancelled. It checks the list for this very request, so that an
        // answered one, or a later one with the same id, is not ended; otherwise it ends with code 10.
        handler.postDelayed({

            val requestEnqueued = pendingRequests.contains(request)
            if (requestEnqueued) {
                TGLog.i(TAG_APP, "[timeout][[0x${id.toString(16)}]] notify ...")
                deliverResponse(request.serialNumber, Resp.error(10, "request timeout after ${request.timeout} ms."))
            }
        }, request.timeout)

        // sendInternal can drop the instruction silently, as InternalDeviceInstruct does when
        // disconnected. The request then ends only through its timeout.
        sendInternal(Instruction(request.instructionId, request.data))

        TGLog.i(TAG_APP,"[enqueue] sent.")
    }

    private fun deliverResponse(serialNumber: Int, resp: Resp<ByteArray>) {

        val logTag = "[deliverToTarget][0x${serialNumber.toString(16)}]"

        // A serial number with no pending request, such as a late reply after a timeout, is only
        // logged.
        val respondedRequest = pendingRequests.find { it.serialNumber == serialNumber }
        respondedRequest?.let {
            TGLog.i(TAG_APP, "$logTag resp = $resp")
            TGLog.i(TAG_APP, "$logTag data.length = ${resp.data?.size ?: 0}")
            TGLog.i(TAG_APP, "$logTag current request size = ${pendingRequests.size}")

            TGLog.i(TAG_APP, "$logTag notify to client")
            respondedRequest.consumer.accept(resp)

        } ?: TGLog.i(TAG_APP, "$logTag not in list")

        // Removal comes after the consumer returns, so a request with the same id sent from inside
        // the consumer is rejected with code 11.
        respondedRequest?.let {
            pendingRequests.remove(respondedRequest)
            TGLog.i(TAG_APP, "$logTag remove from list")
        }
    }

    /**
     * Subclasses transmit the instruction, and replies must be fed back through
     * onReceiveDeviceInstruction for pending requests to resolve.
     */
    abstract fun sendInternal(instruction: Instruction)


    /**
     * 监听DEVICE返回消息
     *
     * **/
    private val listeners: MutableSet<Consumer<Instruction>> = HashSet()

    /**
     * 请求指令
     * **/
    class InstructionRequest private constructor(
        val instructionId: Int,
        val responseId: Int,
        val data: ByteArray?,
        val timeout: Long,
        val serialNumber: Int,

        val consumer: Consumer<Resp<ByteArray>>
    ) {
        class Builder(
            private val instructionId: Int,
            private val deviceInstruct: DeviceInstruct
        ) {
            /**
             * -1 means unset, and send then waits for the reply under instructionId + 1.
             */
            private var responseId : Int = -1
            private var timeout : Long = 5 * 1000L
            private var data: ByteArray? = null
            private var sentId: Int = 0

            fun responseId(value: Int) : Builder {
                responseId = value
                return this
            }

            fun timeout(value: Long) : Builder {
                require(value > 0) {
                    "timeout <= 0 is NOT allowed here !"
                }
                timeout = value
                return this
            }

            fun data(value: ByteArray?) : Builder {
                data = value
                return this
            }

            fun send(
                receiver: Consumer<Resp<ByteArray>>
            ) {
                // For example, instruction 0x20 with no responseId set waits for reply 0x21.
                val realResponseId = when(responseId) {
                    -1 -> instructionId + 1
                    else -> responseId
                }

                sentId = instructionId

                // The instruction id doubles as the serial number, which ties pending-list lookups
                // to common-response cmd values.
                val request = InstructionRequest(sentId, realResponseId, data, timeout, sentId, receiver)
                deviceInstruct.enqueue(request)
            }
        }
    }



    companion object {
        private const val TAG_APP = "DeviceInstruct_"
    }
}
