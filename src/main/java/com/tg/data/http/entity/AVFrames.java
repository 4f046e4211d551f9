/*
 * A mutable holder for one media frame: payload bytes, flags, timestamp, codec id, sequence
 * number, sub-stream type, and end and playback markers. The same flags field is read in two ways.
 * getAudioSample treats it as a packed audio format code, and isKeyFrame treats it as a key-frame
 * marker. getTimes and setTimes are aliases for the timestamp. AacDecoder rewrites data and
 * timestamp on the same object with decoded PCM.
 */
package com.tg.data.http.entity;

import com.tg.appcommon.android.TGLog;

@SuppressWarnings("unused")
public class AVFrames {
	/**
	 * Sample-rate indices sit at bit 2 and up of the packed audio format code, data bits at bit 1
	 * and channel at bit 0.
	 */
	public static final int AUDIO_SAMPLE_8K = 0;
    public static final int AUDIO_SAMPLE_11K = 1;
    public static final int AUDIO_SAMPLE_16K = 2;
    public static final int AUDIO_SAMPLE_22K = 3;
    public static final int AUDIO_SAMPLE_24K = 4;
    public static final int AUDIO_SAMPLE_32K = 5;
    public static final int AUDIO_SAMPLE_44K = 6;
    public static final int AUDIO_SAMPLE_48K = 7;
    public static final int AUDIO_DATABITS_16 = 1;
    public static final int AUDIO_CHANNEL_MONO = 0;
    public static final int AUDIO_CHANNEL_STEREO = 1;
    /**
     * Packing example: 8 kHz gives (0<<2)=0, 16-bit gives (1<<1)=2 and mono gives 0, so the code
     * is 2. The 16 kHz variants below give 10 for mono and 11 for stereo.
     */
    public static final int AUDIO_8K_16BITS_MONO = (AVFrames.AUDIO_SAMPLE_8K << 2) | (AVFrames.AUDIO_DATABITS_16 << 1) | AVFrames.AUDIO_CHANNEL_MONO;
    public static final int AUDIO_16K_16BITS_MONO = (AVFrames.AUDIO_SAMPLE_16K << 2) | (AVFrames.AUDIO_DATABITS_16 << 1) | AVFrames.AUDIO_CHANNEL_MONO;
    public static final int AUDIO_16K_16BITS_STEREO = (AVFrames.AUDIO_SAMPLE_16K << 2) | (AVFrames.AUDIO_DATABITS_16 << 1) | AVFrames.AUDIO_CHANNEL_STEREO;
    /**
     * Video codec ids that isVideoMediaFormat compares against mediaCodec.
     */
    public static final short MEDIA_CODEC_VIDEO_IJPG = 0x0A;
    public static final short MEDIA_CODEC_VIDEO_MJPEG = 0x4F;
    public static final short MEDIA_CODEC_VIDEO_H264 = 0x4E;
    public static final short MEDIA_CODEC_VIDEO_HEVC = 0x50;
    private byte[] data;
    private int flags;
    private long timestamp;
    private int sortNo;
    private int mediaCodec;
    private byte recordEnable = 0;
    private int subType;
    /**
     * Stays false until a caller marks the frame with setEnd.
     */
    private boolean end = false;
    private boolean isPlayback;

    public AVFrames() {
    }

    public int getAudioSample() {
        TGLog.d("getAudioSample " + this.flags);
        // Only flags == 10 (AUDIO_16K_16BITS_MONO) gives 16000. Every other value, including 16
        // kHz stereo (11), gives 8000.
        return this.flags == AUDIO_16K_16BITS_MONO ? 16000 : 8000;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    /**
     * Reads and writes the same timestamp field as getTimestamp and setTimestamp.
     */
    public long getTimes() {
        return getTimestamp();
    }

    public void setTimes(long times) {
        setTimestamp(times);
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getSortNo() {
        return sortNo;
    }

    public void setSortNo(int sortNo) {
        this.sortNo = sortNo;
    }

    public int getMediaCodec() {
        return mediaCodec;
    }

    public void setMediaCodec(int mediaCodec) {
        this.mediaCodec = mediaCodec;
    }

    public byte getRecordEnable() {
        return recordEnable;
    }

    public void setRecordEnable(byte recordEnable) {
        this.recordEnable = recordEnable;
    }

    /**
     * A frame is a key frame only when flags equals exactly 1, so a packed audio code such as 2 or
     * 10 never counts.
     */
    public boolean isKeyFrame() {
        return this.flags == 1;
    }

    /**
     * Exactly two codec ids, 59 and 134, count as AAC.
     */
    public boolean isAudioAac() {
        return mediaCodec == 59 || mediaCodec == 134;
    }

    /**
     * An unset subType is 0, so a new frame counts as the main channel.
     */
    public boolean isMainChannel() {
        return this.subType == 0;
    }

    public boolean isVideoMediaFormat() {
        return mediaCodec == MEDIA_CODEC_VIDEO_H264 ||
                mediaCodec == MEDIA_CODEC_VIDEO_HEVC ||
                mediaCodec == MEDIA_CODEC_VIDEO_MJPEG ||
                mediaCodec == MEDIA_CODEC_VIDEO_IJPG;
    }

    /**
     * Leaves mediaCodec, sortNo and subType at 0, so a frame built this way reports isMainChannel
     * as true and isVideoMediaFormat as false.
     */
    public AVFrames(int flags, byte[] data, long timestamp) {
        this.flags = flags;
        this.data = data;
        this.timestamp = timestamp;
    }

    /**
     * These three return fixed answers and read no state.
     */
    public boolean isPlayerReset() {
        return true;
    }

    public boolean isUpdatedIfNoKeyFrame() {
        return false;
    }

    public boolean isCloudPlayUpdateFromCloudData() {
        return true;
    }

    public boolean isEnd() {
        return end;
    }

    public void setEnd(boolean end) {
        this.end = end;
    }

    public boolean isPlayback() {
        return isPlayback;
    }

    public void setPlayback(boolean playback) {
        isPlayback = playback;
    }
}
