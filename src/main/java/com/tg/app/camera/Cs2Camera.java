/*
 * Drives a camera over the PPCS peer-to-peer library. It initializes the library once per process,
 * opens a session with a connect mode chosen from the device type and past failures, then reads
 * commands and media frames from numbered channels and writes commands and audio back. Every read
 * goes through readPPCS, which also turns read errors into connection-state changes and may close
 * the session, so callers stop when it returns null. The shared sessionID is negative whenever no
 * session is open; connect sets it and the two close methods reset it to -1.
 */
package com.tg.app.camera;

import android.text.TextUtils;

import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_PPCS_NetInfo;
import com.p2p.pppp_api.st_PPCS_Session;
import com.brirolin.base.toolkit.TGThreadPool;
import com.tg.app.util.BizLogWrapper;
import com.tg.appcommon.android.Packet;
import com.tg.appcommon.android.TGLog;
import com.tg.data.helper.DeviceTypeHelper;
import com.tg.data.http.entity.AVFrames;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Cs2Camera extends P2pCamera {

    /**
     * Passed to PPCS_Initialize as SessAliveSec.
     */
    static final int DEFAULT_SESSALIVESEC = 8;

    // 最大 session 数量
    static final int DEFAULT_MAXNUMSESS = 128;
    /**
     * Set once PPCS_Initialize returns 0 or -2; the constructors call initIOTC only while it is
     * still false.
     */
    public static boolean initOK = false; // IOTC 是否初始化成功

    /**
     * Connect modes go to the library as the bEnableLanSearch byte. startConnect picks one, and
     * its later checks overwrite earlier ones.
     */
    private byte defaultConnectMode = 123;

    private byte unusedConnectMode = 0b1111101;

    private byte lanSearchConnectMode = 0b111111;

    /**
     * Used after a session closed with -12 or -13 while connecting, and for the second attempt
     * after a pending result when LAN search is off.
     */
    private byte retryConnectMode = 0b1011110;

    private int maxBufferSize = 2048;
    private byte passiveDoorBellConnectMode = 124;

    // 低功耗设备纯4G连接会话通道
    private byte battery4GConnectMode = 125;

    //低功耗设备wifi连接会话通道
    private byte batteryWifiConnectMode = 126;

    //低功耗设备休眠后唤醒会话通道
    private byte wakeUpChannel = 127;

    //P2P会话在已连接状态下被关闭
    private boolean lowPowerTimedOut = false;

    //记录读取结果
    private int lastReadResult = 1;

    private int lastStatus = 0;

    public Cs2Camera(String uid) {
        super(uid, "EXAMPLE-000000-AAAAA", "examplevendor", "YOUR_PASSWORD");
        // Library init is process-wide, so it runs only for the first instance or after an earlier
        // attempt failed.
        if (!initOK) {
            initIOTC();
        }
    }

    public Cs2Camera(String uuid, String p2pid, String vendorId, String pwd) {
        super(uuid, p2pid, vendorId, pwd);
        if (!initOK) {
            initIOTC();
        }
    }

    /**
     * Stores the result of one connect attempt in sessionID. trySubspro only selects the failure
     * log tag: the second attempt in startConnect reports p2p_error and the first reports
     * p2p_connect.
     */
    private void connect(byte bEnableLanSearch, boolean trySubspro) {
        TGLog.i("CameraLog#Cs2", "Camera-log uuid:%s connect  ppcsConnect bEnableLanSearch:%d  %s  sessionID = %d"
                , uid, bEnableLanSearch, Thread.currentThread().getName(), sessionID);
        setEnableLanSearch(bEnableLanSearch);
        String ppcsServer = null;
        TGLog.i("CameraLog#Cs2", "Camera-log p2pPlatform = " + p2pPlatform);
        // With no platform, the library's default servers are used. A platform with the ppcs:
        // prefix connects through the text after it, so ppcs:abc uses abc. Any other platform
        // makes no call and leaves sessionID unchanged.
        if (TextUtils.isEmpty(p2pPlatform)) {
            sessionID = PPCS_APIs.PPCS_Connect(p2pid, bEnableLanSearch, 0);
        } else {
            if (p2pPlatform.startsWith("ppcs:")) {
                ppcsServer = p2pPlatform.replace("ppcs:", "");
                sessionID = PPCS_APIs.PPCS_ConnectByServer(p2pid, bEnableLanSearch, 0, ppcsServer);
            }
        }
        TGLog.i("CameraLog#Cs2", "Camera-log sessionID = %d", sessionID);
        if (sessionID < 0) {
            st_PPCS_NetInfo netInfo = new st_PPCS_NetInfo();
            PPCS_APIs.PPCS_NetworkDetect(netInfo, 0);

            HashMap<String, String> attachObject = new HashMap<>();
            // For -3 with a known server, one more connect is made with mode 127. Only its result
            // code is logged, and it is not stored in sessionID.
            if (sessionID == -3 && !TextUtils.isEmpty(ppcsServer)) {
                int checkRet = PPCS_APIs.PPCS_ConnectByServer(p2pid, (byte) 127, 0, ppcsServer);
                attachObject.put("checkRet", String.valueOf(checkRet));
            }

            attachObject.put("bEnableLanSearch", String.valueOf(bEnableLanSearch));
            attachObject.put("MyWanIP", netInfo.getMyWanIP());
            attachObject.put("error", getP2pStatus(sessionID));
            String logTag;
            if (trySubspro) {
                logTag = "p2p_error";
            } else {
                logTag = "p2p_connect";
            }
            attachObject.put("p2pType", "ppcs");
            uploadP2pFailed(logTag, attachObject);
        }
    }

    /**
     * Schedules three wake connects at 0, 4 and 8 seconds, each on a new thread so the connect
     * call runs off the main thread.
     */
    private void wakeLowPowerDevice() {
        TGLog.d("CameraLog#Cs2", "lowPowerDeviceWakeUp");
        for (int i = 0; i < 3; i++) {
            TGThreadPool.getMainHandler().postDelayed(() -> {
                new Thread(() -> {
                    // Once a session exists or no ppcs: server is set, this clears every pending
                    // callback on the main handler, which includes the remaining wake attempts.
                    // The wake connect's own result is discarded.
                    if (sessionID > 0 || p2pPlatform == null || !p2pPlatform.startsWith("ppcs:")) {//防止多次调用唤醒
                        TGThreadPool.getMainHandler().removeCallbacksAndMessages(null);
                        return;
                    }
                    String ppcsServer = p2pPlatform.replace("ppcs:", "");
                    PPCS_APIs.PPCS_ConnectByServer(p2pid, wakeUpChannel, 0, ppcsServer);
                }).start();

            }, 4000 * i);
        }

    }

    public static void uninitIOTC() {
        PPCS_APIs.PPCS_DeInitialize();
    }

    /**
     * 清除旧的缓存数据
     *
     * @param channel 通道
     */
    @Override
    protected void clearBuffer(int channel) {
        // Drains the channel in 5 KiB reads with a 50 ms wait, throwing the bytes away. It stops
        // when a read fails or returns less than a full chunk; for example, reads of 5120, 5120
        // and 300 bytes stop after the third.
        if (sessionID > 0) {
            while (true) {
                byte[] data = new byte[5 * 1024];
                int[] readSize = new int[]{5 * 1024};
                int readResult = PPCS_APIs.PPCS_Read(sessionID, (byte) channel, data,
                        readSize, 50);
                TGLog.d("CameraLog#Cs2", "ThreadCS2Video channel:%d clearBuffer  ret :%d %d", channel,
                        readResult, readSize[0]);
                if (readResult < 0) {
                    break;
                }
                TGLog.d("CameraLog#Cs2", "ThreadCS2Video channel:%d clearBuffer :%d", channel,
                        readSize[0]);
                if (readSize[0] < 5 * 1024) {
                    break;
                }
            }
        }
    }

    /**
     * Reads 256 bytes, finds the first frame in them, then walks through consecutive frames header
     * by header. Any part of a header or payload that lies past the buffer is read from the
     * stream. Once a frame ends past the buffer the loop exits, so each call resynchronizes on a
     * fresh 256-byte read.
     */
    @Override
    protected void findAVFrames(int channel) {
        byte[] readBuf = readPPCS((byte) channel, 256);
        if (readBuf == null) {
            return;
        }
        // start of the first frame's header found in the buffer
        int position = -1;
        AVFrames avFrames = null;
        // A frame is found by a 00 00 00 01 start code or FF D8 at index 16 or more, and the 16
        // bytes before it are taken as the header; for example, a start code at 40 gives a header
        // at 24 to 39. If nothing qualifies, position stays -1 and the 256 bytes are dropped.
        for (int i = 0; i < readBuf.length; i++) {
            if (i < readBuf.length - 3) {
                boolean annexB = readBuf[i] == 0 && readBuf[i + 1] == 0 && readBuf[i + 2] == 0 && readBuf[i + 3] == 1;
                boolean jpeg = readBuf[i] == (byte) 0xFF && readBuf[i + 1] == (byte) 0xD8;
                if ((annexB || jpeg) && i > 15) {
                    byte[] headerBytes = new byte[16];
                    System.arraycopy(readBuf, i - 16, headerBytes, 0, headerBytes.length);
                    avFrames = parseAVFrame(headerBytes);
                    if (channel == ChannelModePlayBackVideo) {
                        avFrames.setPlayback(true);
                    }
                    int recvSize = readFrameLength(headerBytes);
                    TGLog.d("CameraLog#Cs2", "ThreadCS2Video2 sessionID:%d  channel:%d ,nCodecId:%x ,  recvSize :%d timestamp :%s  frameType：%d  %s"
                            , sessionID, channel, avFrames.getMediaCodec(), recvSize, avFrames.getTimestamp(), avFrames.getFlags()
                            , Thread.currentThread().getName());
                    // Only a video format with a length from 0 to 1 MiB is accepted. Any other
                    // candidate clears iFrameFirst, and scanning goes on.
                    if (avFrames.isVideoMediaFormat() && (recvSize >= 0 && recvSize <= 1024 * 1024)) {
                        position = i - 16;
                        break;
                    } else {
                        iFrameFirst = false;
                    }
                }

            }
        }

        // each frame: its header, in the buffer or completed from the stream, then its whole data
        while (position >= 0 && position < readBuf.length) {
            byte[] headerBytes = new byte[16];
            // A header cut off at the buffer end is completed from the stream; for example,
            // position 250 keeps 6 bytes and reads 10 more.
            int headerInBuf = Math.min(16, readBuf.length - position);
            System.arraycopy(readBuf, position, headerBytes, 0, headerInBuf);
            if (headerInBuf < 16) {
                byte[] bytes = readPPCS((byte) channel, 16 - headerInBuf);
                if (bytes == null) {
                    return;
                }
                System.arraycopy(bytes, 0, headerBytes, headerInBuf, 16 - headerInBuf);
            }
            avFrames = parseAVFrame(headerBytes);
            if (channel == ChannelModePlayBackVideo) {
                avFrames.setPlayback(true);
            }
            int recvSize = readFrameLength(headerBytes);
            TGLog.d("CameraLog#Cs2", "ThreadCS2Video3 sessionID:%d  channel:%d ,nCodecId:%x ,  recvSize :%d timestamp :%s  frameType：%d  %s"
                    , sessionID, channel, avFrames.getMediaCodec(), recvSize, avFrames.getTimestamp(), avFrames.getFlags()
                    , Thread.currentThread().getName());
            if (avFrames.isVideoMediaFormat() && (recvSize >= 0 && recvSize <= 1024 * 1024)) {
                // Payload bytes still in the buffer are copied first and the rest is read from the
                // stream. For example, dataStart 40 and recvSize 1000 copy 216 bytes and read 784,
                // and position becomes 1040, which ends the loop.
                int dataStart = position + 16;
                byte[] frameData = new byte[recvSize];
                int dataInBuf = Math.max(0, Math.min(recvSize, readBuf.length - dataStart));
                // When dataStart is at or past the buffer end, dataInBuf is 0. The source index is
                // clamped so that the zero-length copy does not throw.
                System.arraycopy(readBuf, Math.min(dataStart, readBuf.length), frameData, 0, dataInBuf);
                if (dataInBuf < recvSize) {
                    byte[] bytes = readPPCS((byte) channel, recvSize - dataInBuf);
                    if (bytes == null) {
                        return;
                    }
                    System.arraycopy(bytes, 0, frameData, dataInBuf, recvSize - dataInBuf);
                }
                deliverAVFrame(avFrames, frameData, channel);
                position = dataStart + recvSize;
            } else {
                iFrameFirst = false;
                // An invalid header is skipped by 16 bytes, and the bytes after it are tried as
                // the next header.
                position += 16;
            }
        }
    }

    /**
     * Prints the library's network probe to standard output: internet reachability, server
     * resolution and hello flags, NAT type 0 to 3, and the WAN and LAN addresses.
     */
    public void networkDetect() {
        st_PPCS_NetInfo netInfo = new st_PPCS_NetInfo();
        System.out.println("--------------------------NetInfo----------------------------------");
        PPCS_APIs.PPCS_NetworkDetect(netInfo, 0);
        String internetStr = String.format("Internet Reachable      : %s\n", netInfo.getbFlagInternet() == 1 ? "YES" : "NO");
        System.out.println(internetStr);
        internetStr = String.format("P2P Server IP resolved : %s\n", netInfo.getbFlagHostResolved() == 1 ? "YES" : "NO");
        System.out.println(internetStr);
        internetStr = String.format("P2P Server Hello Ack    : %s\n", netInfo.getbFlagServerHello() == 1 ? "YES" : "NO");
        System.out.println(internetStr);
        switch (netInfo.getNAT_Type()) {
            case 0:
                internetStr = "Local NAT Type            : UnKnow";
                break;
            case 1:
                internetStr = "Local NAT Type  : IP-Restricted Cone";
                break;
            case 2:
                internetStr = "Local NAT Type  : Port-Restricted Cone";
                break;
            case 3:
                internetStr = "Local NAT Type            : Symmetric";
                break;
            default:
                break;
        }

        System.out.println(internetStr);
        System.out.println(netInfo.getMyWanIP());
        System.out.println(netInfo.getMyLanIP());
        System.out.println("--------------------------------------------------------------");
    }

    /**
     * Besides stopping the threads, this clears isLPReconnect and moves to DISCONNECTED, notifying
     * listeners only when the state actually changes.
     */
    @Override
    protected synchronized void quitThread(boolean resetTimeoutCount) {
        super.quitThread(resetTimeoutCount);
        TGLog.trace("CameraLog#Cs2");//函数队列
        isLPReconnect = false;
        TGLog.i("CameraLog#Cs2", "quitThread " + sessionID);
        if (connectionState != CONNECTION_STATE_DISCONNECTED) {
            connectionState = CONNECTION_STATE_DISCONNECTED;
            receiveUpdateConnectStates(CONNECTION_STATE_DISCONNECTED);
        }
    }
    @Override
    protected byte[] readP2PData(byte channel, int needReadCount) {
        return readPPCS(channel, needReadCount);
    }

    /**
     * Loops until needReadCount bytes have arrived or the channel stops running. Each round reads
     * with timeout_ms into a fresh array and appends it at offSet. If the channel stops early, the
     * array is returned with its tail still zero. A read error other than -3 returns null after
     * updating the connection state, and so does running out of memory.
     */
    byte[] readPPCS(byte channel, int needReadCount) {
        try {
            byte[] data = new byte[needReadCount];
            int continueReadCount = needReadCount;
            int offSet = 0;
            while (continueReadCount > 0 && isReadChannelRunning(channel)) {
                int[] realReadCount = new int[1];
                byte[] continueReadByte = new byte[continueReadCount];
                realReadCount[0] = continueReadCount;
                int readResult = PPCS_APIs.PPCS_Read(sessionID, channel, continueReadByte, realReadCount, timeout_ms);
                int realReadSize = realReadCount[0];
                if (readResult < 0 && readResult != -3) {
                    TGLog.d("CameraLog#Cs2", "readPPCS channel:%d  ret = %d  %s", channel, readResult, Thread.currentThread().getName());
                    // Codes -12 and -13 close the session as timed out. Listeners see
                    // SESSION_CLOSED_TIMEOUT, and the parent quitThread stops the threads without
                    // this class's DISCONNECTED update. The session is closed here only when there
                    // is no outside listener.
                    if (isRetryableError(readResult)) {
                        if (connectionState == CONNECTION_STATE_CONNECTING) {
                            // A close while still connecting makes the next startConnect use
                            // retryConnectMode.
                            lowPowerTimedOut = true;
                            BizLogWrapper.uploadLogN("p2p_transport", String.format("PPCS_SESSION_CLOSED_TIMEOUT：SID[%d] p2p:%s uuid:%s", sessionID, p2pid, uid, mode));
                        }
                        connectionState = CONNECTION_STATE_SESSION_CLOSED_TIMEOUT;
                        receiveUpdateConnectStates(CONNECTION_STATE_SESSION_CLOSED_TIMEOUT);
                        super.quitThread(false);
                        if (!hasOutSideListener()) {
                            sessionClose();
                        }
                    } else {
                        connectionState = CONNECTION_STATE_DISCONNECTED;
                        receiveUpdateConnectStates(CONNECTION_STATE_DISCONNECTED);
                    }
                    return null;
                } else if (readResult == -3) {
                    checkP2pSessionTimeOut();
                    checkP2pVideoTimeOut(channel);
                }
                lastReadResult = readResult;
                if (readResult != -3) {
                    sessionTimeOutFixed();
                }
                // A round that delivered nothing, such as after -3, loops again without moving
                // offSet.
                if (realReadSize == 0) {
                    continue;
                }
                continueReadCount -= realReadSize;
                if (realReadSize > 0) {
                    System.arraycopy(continueReadByte, 0, data, offSet, realReadSize);
                }
                offSet += realReadSize;
            }
            return data;
        } catch (OutOfMemoryError outOfMemoryError) {
            TGLog.i("CameraLog#Cs2", "readPPCS: outOfMemoryError = " + outOfMemoryError);

            return null;
        }
    }

    /**
     * Reads one command from the command channel. An 8-byte little-endian header holds the command
     * type and then the payload length, and exactly that many payload bytes follow for
     * recvIOCtrlFromDeviceContentHandle. Returns -1 only when the receive thread was stopped
     * during the header read; a zero length or a null header returns 0 with nothing dispatched.
     */
    @Override
    protected int recvIOCtrlFromDeviceHandle() {
        byte[] header = readPPCS(ChannelModeCMD, 8);
        if (!isRunningRecvIOCtrlThread) {
            return -1;
        }
        if (header != null) {
            int nCmd = Packet.byteArrayToInt_Little(header, 0);
            int sizeLength = Packet.byteArrayToInt_Little(header, 4);
            TGLog.d("CameraLog#Cs2", "Cs2Camera recvIOCtrlFromDeviceThread ioctrlType: %s [%x] size:%d "
                    , getCmdInfo(nCmd), nCmd, sizeLength);
            if (sizeLength <= 0) {
                return 0;
            }
            byte[] sBuf = readPPCS(ChannelModeCMD, sizeLength);
            recvIOCtrlFromDeviceContentHandle(nCmd, sBuf);
        }
        return 0;
    }

    @Override
    public synchronized void sessionClose() {
        TGLog.d("CameraLog#Cs2", "sessionClose sessionID = " + sessionID);
        // The id is captured before sessionID is cleared, so the new thread still closes the old
        // session even if sessionID changes meanwhile. The caller does not wait for PPCS_Close.
        if (sessionID >= 0) {
            int cacheSessionID = sessionID;
            new Thread(() -> {
                TGLog.d("CameraLog#Cs2", "sessionClose sessionID = " + cacheSessionID);
                PPCS_APIs.PPCS_Close(cacheSessionID);
            }).start();
        }
        sessionID = -1;
        TGLog.d("CameraLog#Cs2", "sessionClose sessionID end = " + sessionID);
    }

    @Override
    protected void sessionForceClose() {
        if (sessionID >= 0) {
            TGLog.i("CameraLog#Cs2", String.format("uuid:%s CS2 Connect P2p: %s  disconnect sessionID:%d %s connect ppcsConnect bEnableLanSearch", uid, p2pid, sessionID, Thread.currentThread().getName()));
            // Closes on the calling thread and falls back to PPCS_ForceClose when the normal close
            // returns nonzero.
            int ret = PPCS_APIs.PPCS_Close(sessionID);
            if (ret != 0) {
                PPCS_APIs.PPCS_ForceClose(sessionID);
            }
        }
        sessionID = -1;
    }

    @Override
    public void startConnect() {
        TGLog.i("CameraLog#Cs2", "startConnect device_type " + device_type);
        TGLog.i("CameraLog#Cs2", "startConnect enableLanSearch " + enableLanSearch);
        // Does nothing while a session is open. Otherwise it picks a mode, wakes low-power devices
        // first and connects once. On -3 or -24 it connects once more with the LAN-search or retry
        // mode.
        if (sessionID >= 0) {
            return;
        }
        // Later checks win: LAN search overrides doorbell, which overrides the battery modes,
        // which override the timed-out retry mode. For example, a battery Wi-Fi device after a
        // timed-out session with LAN search off uses 126.
        int connectMode = defaultConnectMode;
        if (lowPowerTimedOut) {
            connectMode = retryConnectMode;
        }
        if (DeviceTypeHelper.isBattery4GDevice(device_type)) {
            connectMode = battery4GConnectMode;
        } else if (DeviceTypeHelper.isBatteryWifiDevice(device_type)) {
            connectMode = batteryWifiConnectMode;
        }
        if (DeviceTypeHelper.isPassiveDoorBellDevice(device_type)) {
            connectMode = passiveDoorBellConnectMode;
        }
        if (enableLanSearch) {
            connectMode = lanSearchConnectMode;
        }
        if (lowPowerDevice) { //低功耗设备连接之前执行唤醒
            wakeLowPowerDevice();
        }
        connect((byte) connectMode, false);
        if (isConnectPending()) {
            if (enableLanSearch) {
                connect(lanSearchConnectMode, true);
            } else {
                connect(retryConnectMode, true);
            }
        }
        TGLog.i("CameraLog#Cs2", "[startConnect] sessionID = " + sessionID);
        // Success counts only if the state is still CONNECTING; otherwise the new session is
        // handed to disconnect. After a good check, the peer addresses are recorded and mode 0 is
        // reported as P2P, anything else as RLY. The command thread then starts if needed and the
        // password is sent.
        if (sessionID >= 0) {
            isLPReconnect = false;
            if (connectionState == CONNECTION_STATE_CONNECTING) {
                st_PPCS_Session session = new st_PPCS_Session();
                int ret = PPCS_APIs.PPCS_Check(sessionID, session);
                if (ret == 0) {
                    myWanIP = session.getMyWanIP();
                    remoteIp = session.getRemoteIP();
                    remotePort = session.getRemotePort();
                    mode = (session.getMode() == 0 ? "P2P" : "RLY");

                    HashMap<String, String> attachObject = new HashMap<>();
                    attachObject.put("bEnableLanSearch", String.valueOf(connectMode));
                    attachObject.put("p2pType", "ppcs");
                    uploadP2pConnected(attachObject);
                    if (!isRunningRecvIOCtrlThread) {
                        //连接成功, 开启接收IOCtrl线程
                        createIOCtrlThread();
                    }
                    //发送密码验证
                    sendPwd();
                }
            } else {
                disconnect();
            }
        } else {
            // -17 reports the connection limit, while a pending or -12/-13 result only stops the
            // threads. A low-power device's first -6 is reported as a session timeout and sets
            // isLPReconnect. The parent quitThread is used so the flag survives, and the next -6
            // in a row reports CONNECT_FAILED unless a session opened in between.
            if (sessionID == -17) {
                connectionState = CONNECTION_STATE_REACH_MAX_CONNECTIONS;
                receiveUpdateConnectStates(CONNECTION_STATE_REACH_MAX_CONNECTIONS);
                quitThread(false);
            } else if (isConnectPending() || isRetryableError(sessionID)) {
                quitThread(false);
            } else if (isLowPowerReconnect() && !isLPReconnect) {
                //低功耗设备唤醒连接
                isLPReconnect = true;
                connectionState = CONNECTION_STATE_SESSION_CLOSED_TIMEOUT;
                receiveUpdateConnectStates(CONNECTION_STATE_SESSION_CLOSED_TIMEOUT);
                super.quitThread(false);
            } else {
                connectionState = CONNECTION_STATE_CONNECT_FAILED;
                receiveUpdateConnectStates(CONNECTION_STATE_CONNECT_FAILED);
            }
        }
    }

    /**
     * Wraps the init string in JSON with the session alive time and session limit, then passes its
     * bytes to PPCS_Initialize. If building the JSON throws, the plain string is passed instead.
     * Results 0 and -2 both count as success.
     */
    public static void initIOTC() {
        String InitString = "EEGDFHBIKAJNGBJNEMGNFPECHPNFHGNMGCFEBOCGAAJHLNKJDJAPCEPMGHLGJBLNAJMOKCDKONMDBJCCJHMD";
        JSONObject ppcsInitSys = new JSONObject();
        try {
            ppcsInitSys.put("InitString", InitString);
            ppcsInitSys.put("SessAliveSec", DEFAULT_SESSALIVESEC);
            // 最大 session 数量
            ppcsInitSys.put("MaxNumSess", DEFAULT_MAXNUMSESS);
            InitString = ppcsInitSys.toString().trim();
        } catch (JSONException e) {
        }
        int ret = PPCS_APIs.PPCS_Initialize(InitString.getBytes());
        if (ret == 0 || -2 == ret) {
            initOK = true;
        }
    }

    @Override
    protected void sendAudioData(byte[] pcmData, int pcm_data_len) {
        int[] writeSize = new int[1];
        // Converts PCM to a G.711a frame and writes it only while less than 256 KiB is waiting in
        // the audio channel's write buffer; otherwise the frame is dropped.
        PPCS_APIs.PPCS_Check_Buffer(sessionID, (byte) chIndexForSendAudio, writeSize, null);
        if (writeSize[0] < (256 * 1024)) {
            byte[] g711aFrame = audioPacketG711aFrame(pcmData, pcm_data_len);
            PPCS_APIs.PPCS_Write(sessionID, (byte) chIndexForSendAudio, g711aFrame, g711aFrame.length);
        }
    }

    @Override
    protected int sendIOCtrl(IOCtrlMsg ioCtrlMsg) {
        int[] writeSize = new int[1];
        int result = PPCS_APIs.PPCS_Check_Buffer(sessionID, ChannelModeCMD, writeSize, null);
        // A negative buffer check is returned unchanged and nothing is written; otherwise the
        // write result is returned.
        if (result < 0) {
            return result;
        }

        byte[] ioCtrlBytes = sendIOCtrlPacket(ioCtrlMsg);
        return PPCS_APIs.PPCS_Write(sessionID, ChannelModeCMD, ioCtrlBytes, ioCtrlBytes.length);
    }

    private boolean isConnectPending() {
        // -3 and -24 count as a pending connect, which gets one retry in startConnect and
        // otherwise only stops the threads.
        return sessionID == -3 || sessionID == -24;
    }

    private boolean isLowPowerReconnect() {
        // Only -6 on a low-power device leads to the wake reconnect path.
        return lowPowerDevice && sessionID == -6;
    }

    private boolean isRetryableError(int errorCode) {
        // -12 and -13 close the session as timed out when read from, and only stop the threads
        // when returned by a connect.
        return errorCode == -12 || errorCode == -13;
    }

    private AVFrames parseAVFrame(byte[] frameData) {
        // Reads the same header layout as AVFrameHeader but skips the record byte and the length.
        // The payload is attached later by deliverAVFrame.
        int nCodecId = (frameData[0] & 0xFF);
        int subType = (frameData[1] & 0xFF);
        int frameType = (frameData[2] & 0xFF);
        int seqno = (frameData[5] & 0xFF)
                | ((frameData[6] & 0xFF) << 8)
                | ((frameData[7] & 0xFF) << 16);
        int timestamp = Packet.byteArrayToInt_Little(frameData, 12);
        AVFrames avFrames = new AVFrames(frameType, null, timestamp);
        avFrames.setMediaCodec(nCodecId);
        avFrames.setSortNo(seqno);
        avFrames.setSubType(subType);
        return avFrames;
    }

    private int readFrameLength(byte[] headerBytes) {
        // The payload length is the little-endian int at bytes 8 to 11 of the header.
        return (Packet.byteArrayToInt_Little(headerBytes, 8));
    }

    private void deliverAVFrame(AVFrames avFrames, byte[] frameData, int channel) {
        // Frames are dropped once the channel stops. Subtype 0 goes to the main video callback and
        // 1 to the sub video one; any other subtype goes nowhere.
        if (avFrames != null && isReadChannelRunning(channel)) {
            avFrames.setData(frameData);
            //设置第一帧为 I 帧
            if (avFrames.getFlags() == 1) {
                iFrameFirst = true;
            }

            if (cameraAVListener != null) {
                if (avFrames.getSubType() == 0) {
                    cameraAVListener.receiveVideoData(avFrames);
                } else if (avFrames.getSubType() == 1) {
                    cameraAVListener.receiveSubVideoData(avFrames);
                }
            }
        }
    }

    @Override
    protected String getTag() {
        return "CameraLog#Cs2";
    }
}
