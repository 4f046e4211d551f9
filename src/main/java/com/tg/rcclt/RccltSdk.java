/*
 * Bridges Java to the native "rcclt" library, which is loaded when the class is initialised, for a
 * remote connection that carries commands and audio/video frames. Incoming commands and frames are
 * copied into packets by revCmdData and revAVFrame and queued, and readCmd and readFrameData poll
 * those queues with a millisecond timeout. close shuts the native connection and then empties all
 * queues, so buffered packets are lost. sendCmd and sendFrame add one to their type argument
 * before calling the private native senders.
 */
package com.tg.rcclt;

import android.os.Build;
import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class RccltSdk {
    private static final String TAG = "RccltSdk";

    /**
     * Event codes are positive. Result codes are 0 for success and negative for errors.
     */
    public static final int RCONN_EVT_GET_AUTHINFO = 1;
    public static final int RCONN_EVT_CONNECTED = 2;     /* 登录成功后回调 */
    public static final int RCONN_EVT_DISCONNECTED = 3;  /* 连接断开后回调 */
    public static final int RCONN_E_OK = 0;                  /* 成功 */
    public static final int RCONN_E_NOT_ONLINE = -1;          /* 当前不是在线状态 */
    public static final int RCONN_E_INVALID_UUID = -2;        /* 无效的UUID */
    public static final int RCONN_E_ACCESS_DENIED = -3;       /* 访问被拒绝 */
    public static final int RCONN_E_FAILED_CONNECT_SERVER = -4;  /* 无法连接服务器 */
    public static final int RCONN_E_INVALID_PARAM = -5;       /* 参数无效 */
    public static final int RCONN_E_BROKEN_CONNECTION = -6;   /* 连接不可用 */
    public static final int RCONN_E_PEER_CLOSED = -7;         /* 连接被关闭 */
    public static final int RCONN_E_INVALID_HANDLE = -8;      /* 句柄无效 */
    public static final int RCONN_E_TIMEOUTED = -9;           /* 超时 */
    public static final int RCONN_E_UNEXPECTED_DATA = -10;    /* 非预期的数据 */
    public static final int RCONN_E_CANCELED = -99; /* 被取消 */
    public static final int RCONN_E_SYSTEM_ERROR = -98; /* 系统内部错误 */


    /**
     * Holds one unbounded queue per zero-based video id, created when the first frame for that id
     * arrives; the library's reader thread adds them while readers look them up.
     */
    private static ConcurrentHashMap<Integer, BlockingQueue<RconnFramePacket>> dataList = new ConcurrentHashMap<>();
    /**
     * A single unbounded command queue is shared by every channel.
     */
    private static LinkedBlockingQueue<RconnCmdPacket> cmdQueue = new LinkedBlockingQueue<>();

    static {
        System.loadLibrary("rcclt");
    }

    /**
     * @Description
     * 在调用close方法的时候，之前所有缓存的数据会全部情况
     */
    public static void close() {
        Log.d("RccltSdk", "close >>>:");
        // The native connection is closed first, and only then are the queues emptied.
        rcltClose();

        clear();
    }


    /**
     * @return int
     * @Description
     * 连接UUID
     */
    public static native int rcltConnect(String[] hosts, int ip, String uuid, String token, int timeout_ms);

    public static native int getSessionId();

    private static native int rcltClose();

    public static native int rcltStauts();

    private static native int rconnSendCmd( int timeout_ms, int camidx, int chnno, byte[] cmds, int flags);

    private static native int rconnSendFrame( int frameid, int chnno, int camidx, byte[] data, int data_len, long timestamp, int flags);


    private static void clear() {
        cmdQueue.clear();
        // Map.forEach needs API level 24. Emptying each queue before clearing the map also empties
        // queues that a reader already holds a reference to. On older versions, only the map is
        // cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dataList.forEach((key, value) -> value.clear());
        }
        dataList.clear();
    }

    /**
     * @param videoId
     * @return RconnFramePacket
     * @Description
     */
    public static RconnFramePacket readFrameData(int videoId, int timeOut) {

        // Returns null right away if no frame has arrived yet for this zero-based id. It also
        // returns null when the timeout passes or the wait is interrupted.
        BlockingQueue<RconnFramePacket> frameDataQueue = dataList.get(videoId);

        if (null == frameDataQueue)
            return null;

        RconnFramePacket frameData = null;
        try {
            frameData = frameDataQueue.poll(timeOut,
                    TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return frameData;
    }

    /**
     * Returns null on timeout or interruption.
     */
    public static RconnCmdPacket readCmd( int timeOut) {
        RconnCmdPacket cmdData =  null;
        try {
            cmdData = cmdQueue.poll(timeOut,
                    TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return cmdData;
    }

    public static void revCmdData( int cmd, byte[] cmdData, int dataLen, int reqno, int  is_resp )
    {
        // Copies the whole array, whatever its length. The reported dataLen is stored separately.
        byte[] cmdDataCopy = new  byte[cmdData.length];
        System.arraycopy( cmdData, 0, cmdDataCopy, 0, cmdData.length );

        Log.d(TAG, "revCmdData >>>  cmd: "+ cmd+ " len: "+ dataLen+ " seqno: "+ reqno+ " is_resp: "+ is_resp);

        RconnCmdPacket cmdPkt = new RconnCmdPacket();
        cmdPkt.data = cmdDataCopy;
        cmdPkt.cmd = cmd;
        cmdPkt.dataLen = dataLen;
        cmdPkt.reqno = reqno;
        cmdPkt.is_resp = is_resp;
        cmdQueue.add( cmdPkt );
    }

    public static void revAVFrame(int videoId, short mt, int flags, int frame_id, int timestamp, byte[] frameData, int frame_len) {
        // Shifts the id to zero-based, so an incoming videoId of 1 is stored under key 0.
        videoId -= 1;
        Log.d(TAG, "revAVFrame >>>  "+videoId + " mt "+mt +" cam_index:" + frame_id + " timestamp: "+timestamp + " frame_len: "+frame_len );
        BlockingQueue<RconnFramePacket> frameDataQueue = dataList.get(videoId);
        // The queue is created even when frameData is null. After that, readFrameData waits on
        // this id for the full timeout instead of returning null at once.
        if (null == frameDataQueue) {
            frameDataQueue = new LinkedBlockingQueue<>();
            dataList.put(videoId, frameDataQueue);
        }

        if (null == frameData) {
            return;
        }

        byte[] frameDataCopy = new byte[frameData.length];
        System.arraycopy(frameData, 0, frameDataCopy, 0, frameData.length);

        RconnFramePacket streamData = new RconnFramePacket();
        streamData.mt = mt;
        streamData.data = frameDataCopy;
        streamData.dataLen = frame_len;
        // cam_index holds the frame_id argument.
        streamData.cam_index = frame_id;
        streamData.timestamp = timestamp;
        streamData.flags = flags;

        frameDataQueue.add(streamData);
    }

    public static class RconnCmdPacket {
        public byte[] data;
        public int dataLen;
        public int  cmd;
        public int  reqno;
        public int  is_resp;
    }

    public static class RconnFramePacket {
        /**
         * 数据大小
         */
        public int dataLen;
        public byte[] data;
        public short mt;
        public int cam_index;
        public int timestamp;
        public int flags;
    }

    public static int sendCmd(int chidx, int cmd, int libsid, byte[] cmdbuf, int timeout_ms) {
        // The command type is incremented before the native call, so cmd 0 is sent as 1.
        return rconnSendCmd(chidx, cmd + 1, libsid, cmdbuf, timeout_ms);
    }

    public static int sendFrame( int frameIdx, int frameType, int channelIdx, byte[] frameDat, int frameLen, long timestamp, int flags ) {
        // The frame type is incremented before the native call, so 0 is sent as 1.
        return rconnSendFrame(frameIdx, frameType + 1, channelIdx, frameDat, frameLen, timestamp, flags);
    }
}
