/*
 * Asks the device for the recording list of one date and answers a single pending consumer with
 * time ranges. query stores the date and consumer and sends the request. The reply comes back
 * asynchronously through the facade's instruction stream, which is observed from construction on,
 * and is parsed into segments that become absolute millisecond ranges. A new query replaces the
 * earlier consumer.
 */
package com.brirolin.core.media.source.impl.local

import android.text.TextUtils
import androidx.core.util.Consumer
import com.brirolin.base.toolkit.DateUtil
import com.brirolin.core.data.structure.Resp
import com.brirolin.core.device.facade.DeviceFacade
import com.brirolin.core.device.facade.Instruction
import com.tg.appcommon.android.TGLog

class DeviceStoragePlayback(private val deviceFacade: DeviceFacade) {

    companion object {
        const val TAG = "DeviceStoragePlayback_"
        const val ERROR_NO_RECORD = -100
    }

    private val segments = arrayListOf<DevicePlaybackParser.PlaybackRecord>()
    private var recordListConsumer: Consumer<Resp<List<Index>>>? = null
    private var date: String = ""

    init {
        deviceFacade.instruct.observeOnReceive {
            onReceiveInstruction(it)
        }
    }

    private fun onReceiveInstruction(instruction: Instruction) {
        // 检索录像文件列表 callback
        if (instruction.id == 0x8001) {
            // Replies that arrive before any query are ignored. Date and consumer stay set
            // afterwards, so later 0x8001 replies also go to the latest consumer.
            if (!TextUtils.isEmpty(date) && recordListConsumer != null) {
                if (instruction.data == null) {
                    recordListConsumer?.accept(Resp.error(-1, "device response data null"))
                    return
                }
                TGLog.i(TAG, "[onReceiveInstruction] ${instruction.data?.size} bytes")
                // segments is only cleared in query, so its contents carry across replies; a false
                // result sends nothing and waits for another reply.
                if (DevicePlaybackParser.parse(date, instruction.data, segments)) {
                    if (segments.size > 0) {
                        val strTime = String.format("%s 00:00:00", date)
                        val startDateTime = DateUtil.string2Millis(strTime, DateUtil.DEFAULT_PATTERN)
                        val list = arrayListOf<Index>()
                        for (segment in segments) {
                            // Segment times are offsets in seconds from the date's midnight: with
                            // midnight at M ms, a startTime of 3600 gives M + 3600000.
                            val start = segment.startTime * 1000L + startDateTime
                            val end = segment.endTime * 1000L + startDateTime
                            list.add(Index(start, end))
                        }
                        TGLog.i(TAG, "[onReceiveInstruction] response with ${list.size} ")
                        recordListConsumer?.accept(Resp.success(list))
                    } else {
                        recordListConsumer?.accept(Resp.error(ERROR_NO_RECORD, "no record: $date"))
                    }
                } else {
                    TGLog.i(TAG, "[onReceiveInstruction] not ends ")
                }
            }
        }
    }

    fun query(date: String, consumer: Consumer<Resp<List<Index>>>) {
        TGLog.i(TAG, "[query] $date")
        if (deviceFacade.connected()) {
            // 重置缓存
            segments.clear()
            // The consumer and date are set before the request goes out, because the reply handler
            // ignores replies that come without them.
            recordListConsumer = consumer
            this.date = date
            deviceFacade.cameraDoNotUseMe?.playback_GetRecordList(date)
        } else {
            TGLog.i(TAG, "[query] not connected")
            consumer.accept(Resp.error(-1, "device no connected!"))
        }
    }

    data class Index(val start: Long, val end: Long)

}
