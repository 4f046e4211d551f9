/*
 * startShow, startShowMini and playBackRecvThread each post a receive loop to a handler thread.
 * Each loop calls findAVFrames or receiveAudio repeatedly. Those call readAVFrame, which parses
 * frames from the subclass's readP2PData, and the frames go to cameraAVListener. The timeout
 * checks share lastDataTime with sessionTimeOutFixed. The timedOut flags make each timeout report
 * once, until data arrives again. sendIOCtrlPacket and audioPacketG711aFrame only build bytes for
 * the outgoing direction and write nothing themselves.
 */
package com.tg.app.camera;

import com.tg.appcommon.android.Packet;
import com.tg.appcommon.android.TGLog;
import com.tg.data.http.entity.AVFrames;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * A camera session carried over channels of a peer-to-peer link: IOCTRL on channel 0, audio on 1,
 * video on 2, playback video and audio on 3 and 4, talk audio on 5, the sub stream on 6. Each
 * stream is read by a loop on its own handler thread while its running flag is set. A frame is a
 * 16-byte header (codec, sub type, frame type, 0, record flag, 3-byte sequence number, int size,
 * int timestamp) and its data; a frame of type 6 without codec is the device asking to end the
 * session.
 */
public abstract class P2pCamera extends Camera {

    /**
     * Written as byte 0 of every talk frame header. readAVFrame reads byte 0 back as the codec.
     */
    private static final int CODEC_AUDIO_G711A = 0x8A;

    protected volatile boolean isLPReconnect = false;

    /**
     * Starts at construction time, so both timeout checks measure from then until the first
     * sessionTimeOutFixed call.
     */
    private volatile long lastDataTime = System.currentTimeMillis();
    /**
     * Set when a timeout is reported, so repeated checks report it only once. sessionTimeOutFixed
     * clears it.
     */
    private volatile boolean sessionTimedOut = false;
    private volatile boolean videoTimedOut = false;
    /**
     * Counts talk frames. Only its low three bytes reach the header, so the value in the header
     * wraps every 16,777,216 frames.
     */
    private int audioSeqNo = 0;

    public P2pCamera(String uid, String p2pid, String name, String checkPwd) {
        super(uid, p2pid, name, checkPwd);
        // Points the base class's channel fields at this link's fixed channel numbers.
        avChannel = ChannelModeVideo;
        avChannelMini = ChannelModeVideoMini;
        chIndexForRecvAudio = ChannelModeAudio;
        chIndexForSendAudio = ChannelModeSpeak;
        avIndex_P = ChannelModePlayBackVideo;
    }

    /**
     * Reads from a channel: count bytes from a byte stream, or one whole message where the link
     * carries messages. Null when nothing could be read.
     */
    protected abstract byte[] readP2PData(byte channel, int count);

    /**
     * Drops what a channel holds from before; nothing to drop where the link carries messages.
     */
    protected void clearBuffer(int channel) {
    }

    /**
     * Reads the next video frame of a channel and hands it on.
     */
    protected void findAVFrames(int channel) {
        AVFrames frames = readAVFrame(channel);
        if (frames == null) {
            return;
        }
        // A null frame means a failed read or a disconnect request. Non-video frames read on a
        // video channel are dropped here.
        if (!frames.isVideoMediaFormat() || cameraAVListener == null) {
            return;
        }
        if (frames.isKeyFrame()) {
            iFrameFirst = true;
        }
        // The frame's own main/sub flag picks the listener method, not the channel number.
        if (frames.isMainChannel()) {
            cameraAVListener.receiveVideoData(frames);
        } else {
            cameraAVListener.receiveSubVideoData(frames);
        }
    }

    /**
     * One frame: its header read first, then as many data bytes as the header gives, unless the
     * header came with its data in one message.
     */
    protected AVFrames readAVFrame(int channel) {
        byte[] head = readP2PData((byte) channel, FRAME_INFO_SIZE);
        // A short or failed header read returns null. The calling loop then simply tries again
        // while its stream is running.
        if (head == null || head.length < FRAME_INFO_SIZE) {
            return null;
        }
        AVFrameHeader header = new AVFrameHeader(head);
        byte[] data;
        // The link delivers whole messages: bytes past the header are the data, and recvSize is
        // not checked. For example, a 1016-byte message yields a 1000-byte frame taken from index
        // 16.
        if (head.length > FRAME_INFO_SIZE) {
            data = Arrays.copyOfRange(head, FRAME_INFO_SIZE, head.length);
        } else if (header.recvSize > 0 && header.recvSize <= VIDEO_BUF_SIZE) {
            data = readP2PData((byte) channel, header.recvSize);
            if (data == null) {
                return null;
            }
        } else {
            data = new byte[0];
        }
        // The device asked to disconnect. The state is set and reported first, then the threads
        // are quit and the session is closed. Returning null makes the callers deliver nothing.
        if (header.frameType == FRAME_TYPE_DEVICE_REQUEST_DISCONNECT && header.nCodecId == 0) {
            TGLog.i(TAG, getTag() + " device requests disconnect");
            connectionState = CONNECTION_STATE_DEVICE_REQUEST_DISCONNECT;
            receiveUpdateConnectStates(CONNECTION_STATE_DEVICE_REQUEST_DISCONNECT);
            super.quitThread(false);
            sessionClose();
            return null;
        }
        AVFrames frames = new AVFrames(header.frameType, data, header.timestamp);
        frames.setMediaCodec(header.nCodecId);
        frames.setSubType(header.subType);
        frames.setSortNo(header.seqno);
        frames.setRecordEnable(header.recordEnable);
        // Whether a frame is playback is decided by the channel it came from, not by any header
        // field.
        frames.setPlayback(channel == ChannelModePlayBackVideo || channel == ChannelModePlayBackAudio);
        return frames;
    }

    private void receiveAudio(int channel) {
        // The frame is read even when audio is not being played, so the channel keeps draining. It
        // is only handed on while isPlayAudio is set.
        AVFrames frames = readAVFrame(channel);
        if (frames != null && isPlayAudio && cameraAVListener != null) {
            cameraAVListener.receiveAudioData(frames);
        }
    }

    /**
     * Runs on a stream's handler thread until the stream stops or the session ends; what the
     * device still sent then is dropped, so that a next start begins with fresh frames.
     */
    private void receive(int channel, boolean audio) {
        TGLog.i(TAG, getTag() + " receive start, channel = " + channel);
        // A negative sessionID also ends the loop, even while the stream's flag is still set.
        while (isReadChannelRunning(channel) && sessionID >= 0) {
            if (audio) {
                receiveAudio(channel);
            } else {
                findAVFrames(channel);
            }
        }
        // Runs after the loop ends, once per loop.
        clearBuffer(channel);
        TGLog.i(TAG, getTag() + " receive end, channel = " + channel);
    }

    protected boolean isReadChannelRunning(int channel) {
        // Maps a channel to its running flag. The talk channel maps to the send flag. An unknown
        // channel gives false, so receive returns at once.
        switch (channel) {
            case ChannelModeCMD:
                return isRunningRecvIOCtrlThread;
            case ChannelModeAudio:
                return isRunningRecvAudioThread;
            case ChannelModeVideo:
                return isRunningRecvVideoThread;
            case ChannelModePlayBackVideo:
                return isRunningRecvVideoThread_P;
            case ChannelModePlayBackAudio:
                return isRunningRecvAudioThread_P;
            case ChannelModeSpeak:
                return isRunningSendAudioThread;
            case ChannelModeVideoMini:
                return isRunningRecvVideoMiniThread;
            default:
                return false;
        }
    }

    @Override
    public void startShow() {
        super.startShow();
        // The video channel is fixed now. The audio channel is only looked up when its task runs
        // on the audio thread.
        final int channel = getAvChannel();
        recvVideoHandler.post(() -> receive(channel, false));
        recvAudioHandler.post(() -> receive(getAudioChannel(), true));
    }

    @Override
    public void startShowMini() {
        super.startShowMini();
        // The thread and handler are created once, on first use, and reused by later calls.
        if (recvVideoMiniThread == null) {
            recvVideoMiniThread = new CameraHandlerThread("VideoMini-thread");
            recvVideoMiniThread.start();
            recvVideoMiniHandler = new CameraHandler(recvVideoMiniThread.getLooper());
        }
        recvVideoMiniHandler.post(() -> receive(getAvChannelMini(), false));
    }

    /**
     * Playback frames are read as soon as a record is asked for.
     */
    @Override
    public void playback_PlayRecord(long time) {
        super.playback_PlayRecord(time);
        // A second record request while the playback video loop is running does not start another
        // loop.
        if (!isRunningRecvVideoThread_P) {
            playback_startShow();
        }
    }

    @Override
    protected void playBackRecvThread() {
        // Created lazily, as for the mini stream. Each call posts fresh loops to the existing
        // threads.
        if (playbackVideoThread == null) {
            playbackVideoThread = new CameraHandlerThread("PlaybackVideo-thread");
            playbackVideoThread.start();
            playbackVideoHandler = new CameraHandler(playbackVideoThread.getLooper());
        }
        if (playbackAudioThread == null) {
            playbackAudioThread = new CameraHandlerThread("PlaybackAudio-thread");
            playbackAudioThread.start();
            playbackAudioHandler = new CameraHandler(playbackAudioThread.getLooper());
        }
        playbackVideoHandler.post(() -> receive(ChannelModePlayBackVideo, false));
        playbackAudioHandler.post(() -> receive(ChannelModePlayBackAudio, true));
    }

    /**
     * The playback control reply: [int command][int result][int next record time in seconds]; the
     * next time is passed on only with result 0.
     */
    @Override
    protected void playbackControl(int ioCtrlType, byte[] ioCtrlBuf) {
        // The length check guards the read at offset 8. The mask reads the time as unsigned, so
        // bytes FF FF FF FF give 4294967295 instead of -1.
        if (playbackListener != null && ioCtrlBuf.length >= 12 && Packet.byteArrayToInt_Little(ioCtrlBuf, 4) == 0) {
            playbackListener.receivePlaybackNext(Packet.byteArrayToInt_Little(ioCtrlBuf, 8) & 0xFFFFFFFFL);
        }
    }

    @Override
    protected void disconnectInternal() {
        TGLog.i(TAG, getTag() + " [disconnectInternal] " + uid);
        // The threads are quit before the session closes. The DISCONNECTED state is set last and
        // is not reported to listeners.
        quitThread(true);
        sessionClose();
        connectionState = CONNECTION_STATE_DISCONNECTED;
    }

    /**
     * Reports SESSION_TIME_OUT once when nothing came from the device for dataReceiveTimeOut.
     */
    protected void checkP2pSessionTimeOut() {
        // Checked only while connected. For example, with dataReceiveTimeOut at 10000 and the last
        // data 12000 ms ago, SESSION_TIME_OUT is reported once.
        if (!sessionTimedOut && isConnected() && System.currentTimeMillis() - lastDataTime > dataReceiveTimeOut) {
            sessionTimedOut = true;
            receiveUpdateConnectStates(SESSION_TIME_OUT);
        }
    }

    /**
     * Reports a timeout once when a shown video channel got nothing for dataReceiveTimeOut.
     */
    protected void checkP2pVideoTimeOut(int channel) {
        // Only video channels whose loop is running count. The check shares lastDataTime with the
        // session check, so data on any path resets both.
        boolean video = channel == ChannelModeVideo || channel == ChannelModeVideoMini || channel == ChannelModePlayBackVideo;
        if (video && !videoTimedOut && isReadChannelRunning(channel)
                && System.currentTimeMillis() - lastDataTime > dataReceiveTimeOut) {
            videoTimedOut = true;
            receiveUpdateConnectStates(CONNECTION_STATE_TIMEOUT);
        }
    }

    /**
     * Data came: a reported session timeout is over (SESSION_TIME_OUT_FIXED).
     */
    protected void sessionTimeOutFixed() {
        // Resets the clock and re-arms the video report without announcing it. Only the end of a
        // session timeout is reported.
        lastDataTime = System.currentTimeMillis();
        videoTimedOut = false;
        if (sessionTimedOut) {
            sessionTimedOut = false;
            receiveUpdateConnectStates(SESSION_TIME_OUT_FIXED);
        }
    }

    /**
     * [int type][int size][payload], little-endian.
     */
    protected byte[] sendIOCtrlPacket(IOCtrlMsg msg) {
        // A null payload is sent as size 0. For example, type 0x100 with a 4-byte payload gives 12
        // bytes: the type, then 4, then the payload.
        byte[] payload = msg.ioCtrlBuf == null ? new byte[0] : msg.ioCtrlBuf;
        return ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(msg.ioType).putInt(payload.length).put(payload).array();
    }

    /**
     * A talk audio frame: the frame header for G.711 A-law data, then the data.
     */
    protected byte[] audioPacketG711aFrame(byte[] g711Data, int length) {
        // The length is clamped to the array. The sequence number is taken before it is
        // incremented, so the first frame is number 0.
        int size = Math.min(length, g711Data.length);
        int seqNo = audioSeqNo++;
        // The layout matches what readAVFrame parses. Bytes 1, 3 and 4 are zero, byte 2 holds
        // audioFlag(), and the sequence number is stored low byte first, so 0x012345 becomes 45 23
        // 01. Size and timestamp are little-endian ints at offsets 8 and 12.
        return ByteBuffer.allocate(FRAME_INFO_SIZE + size).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) CODEC_AUDIO_G711A).put((byte) 0).put((byte) audioFlag()).put((byte) 0).put((byte) 0)
                .put((byte) seqNo).put((byte) (seqNo >> 8)).put((byte) (seqNo >> 16))
                .putInt(size).putInt(audioTimestamp()).put(g711Data, 0, size).array();
    }
}
