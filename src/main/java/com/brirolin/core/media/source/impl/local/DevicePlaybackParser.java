/*
 * Reads one reply page of a device playback-record query and turns it into start and end second
 * offsets within the queried day. The records are appended to the caller's list without clearing
 * it first. parse reads an end flag and a record count, then walks 16-byte record blocks that
 * follow a 12-byte header, and clips records that began the previous evening. While the end flag
 * is 0 it returns false; otherwise it sorts the whole list by start time.
 */
package com.brirolin.core.media.source.impl.local;

import android.os.Build;

import com.brirolin.base.toolkit.DateUtil;
import com.tg.app.camera.AVIOCTRLDEFs;
import com.tg.appcommon.android.Packet;
import com.tg.appcommon.android.TGLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

class DevicePlaybackParser {

    /**
     * 按起始时间升序排列
     *
     * @param dayTimes 回放记录
     */
    private static ArrayList<PlaybackRecord> sortByStartTimeAsc(List<PlaybackRecord> dayTimes) {
        // Sorts a copy, so if the comparator throws, the unsorted copy is still returned.
        ArrayList<PlaybackRecord> result = new ArrayList<>(dayTimes);
        try {
            Comparator<PlaybackRecord> timeComparator = (first, second) -> {
                if (second.startTime > first.startTime) {
                    return -1;
                } else if (second.startTime < first.startTime) {
                    return 1;
                } else {
                    return 0;
                }
            };

            // List.sort is only available from API 24; older releases use Collections.sort.
            if (Build.VERSION.SDK_INT >= 24) {
                result.sort(timeComparator);
            } else {
                Collections.sort(result, timeComparator);
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * 解析回放记录查询的响应数据
     *
     * @param date    当前日期
     * @param data    响应数据
     * @param records 输出列表
     * @return false if not end
     */
    static boolean parse(String date, byte[] data, List<PlaybackRecord> records) {
        // data needs at least 11 bytes: byte 9 is the end flag and byte 10 is the record count.
        final byte end = data[9];
        // The count is an unsigned byte: a stored value of -56 becomes 200.
        int count = data[10];
        if (count < 0) {
            count += 256;
        }
        int today = DateUtil.getCalendarDayOfMonth(date);
        TGLog.i("InternalDevicePlaybackQuery_", "[parse] count " + count);
        if (count > 0) {
            final int blkLen = 16;      ///< Record Data Block Length
            int headerLen = 12;         ///< Packet Header Length
            for (int i = 0; i < count; i++) {
                // Record 2 begins at 2 * 16 + 12 = 44.
                int recordOffset = (i * blkLen) + headerLen;
                // Each block needs 13 readable bytes (8 for time, 4 for length, 1 for type); a
                // short packet stops the loop and keeps only the records read so far.
                if (data.length < recordOffset + 13) {
                    break;
                }
                byte[] stimeDay = new byte[8];
                System.arraycopy(data, recordOffset, stimeDay, 0, 8);
                AVIOCTRLDEFs.STimeDay time = new AVIOCTRLDEFs.STimeDay(stimeDay);
                long recordLength = Packet.byteArrayToInt_Little(data, recordOffset + 8);
                byte recordType = data[recordOffset + 12];

                PlaybackRecord record = new PlaybackRecord();
                // Seconds since midnight, e.g. 08:30:15 gives 30615.
                record.startTime = time.hour * 3600L + time.minute * 60L + time.second;
                // 跨天的记录从当天0点开始计算
                if (time.hour == 23 && today != time.day) {
                    // A record that started at 23:50:00 the day before (85800 s) and lasts 1200 s
                    // keeps 1200 - 600 = 600 s and runs from 0 to 600 on this day.
                    recordLength -= 86400L - record.startTime;
                    record.startTime = 0;
                }
                if (record.startTime < 0) {
                    record.startTime = 0;
                }
                record.endTime = record.startTime + recordLength;

                if (recordType > 0) {
                    TGLog.i("InternalDevicePlaybackQuery_", "[parse] ");
                }
                records.add(record);
            }
            // More pages follow, so it returns unsorted and the next call can keep appending.
            if (end == 0) {
                TGLog.i("InternalDevicePlaybackQuery_", "[parse] not end");
                return false;
            }
        }
        // Reached on the last page, or whenever a page holds no records, whatever its end flag;
        // the whole list is replaced by its sorted copy.
        ArrayList<PlaybackRecord> sorted = sortByStartTimeAsc(records);
        records.clear();
        records.addAll(sorted);
        return true;
    }

    /**
     * 回放记录
     */
    static class PlaybackRecord {

        /**
         * 起始时间
         */
        public long startTime;

        /**
         * 结束时间
         */
        public long endTime;

        @Override
        public boolean equals(Object o) {
            PlaybackRecord p = (PlaybackRecord) o;
            // Two records are equal when both their start and end seconds match.
            return p != null && startTime == p.startTime && endTime == p.endTime;
        }
    }
}
