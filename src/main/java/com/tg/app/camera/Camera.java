/*
 * Manages one camera connection over a peer-to-peer session and leaves the transport to subclasses
 * through abstract hooks such as startConnect, sendIOCtrl and recvIOCtrlFromDeviceHandle. Control
 * commands go through sendIOCtrl into an unbounded queue, which a sender thread drains once
 * sessionID is non-negative. A receiver thread pulls device replies and routes them through
 * recvIOCtrlFromDeviceContentHandle, which handles the password reply, talk results and playback
 * replies, then fans everything else out to the registered listeners. Connection attempts run on a
 * single-thread executor. Live and playback media run on HandlerThreads whose lifetime is tied to
 * startShow, stopShow and quitThread.
 */
package com.tg.app.camera;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.brirolin.base.toolkit.DateUtil;
import com.brirolin.base.toolkit.MACCrypto;
import com.brirolin.base.toolkit.TGThreadPool;
import com.tg.app.util.BizLogWrapper;
import com.tg.appcommon.android.Packet;
import com.tg.appcommon.android.TGLog;
import com.tg.data.http.entity.AVFrames;
import com.tg.data.media.G711A;
import com.tg.data.media.OnICameraAVListener;
import com.tg.data.media.OnICameraListener;
import com.tg.data.media.OnICameraPlaybackListener;
import com.tg.data.media.OnICameraRecordListener;

import java.io.Serializable;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements Serializable, but the listeners are transient and the thread, handler, lock and
 * executor fields are not. Subclasses must supply the transport, the tag used in logs and the
 * playback receive threads.
 */
public abstract class Camera implements Serializable {

    public static final String CS2_P2pID = "YOUR_CS2_P2P_ID";
    public static final String CS2_P2pID_LSP = "YOUR_CS2_P2P_ID_LSP";
    public static final String P2p_Name     = "examplecam";
    public static final String P2p_PWD      = "12345";
    protected static final String TAG = "CameraLog";
    protected static final String EVENT_P2P_CONNECT = "p2p_connect";

    public static final String EXT_UUID = "camera_ext_uuid";
    /**
     * Default for dataReceiveTimeOut, 8 * 1000 = 8000 ms; setDataReceiveTimeOut can replace it per
     * instance.
     */
    public static final long TIME_OUT_WHEN_NOT_RECEIVE_DATA = 1000 * 8;
    /**
     * connectionState holds one of these codes; they are not in numeric order (WRONG_PASSWORD is
     * 5, TIMEOUT is 6), so compare against the names and never against ranges.
     */
    public static final int CONNECTION_STATE_NONE = 0;
    public static final int CONNECTION_STATE_CONNECTING = 1;
    public static final int CONNECTION_STATE_CONNECTED = 2;
    public static final int CONNECTION_STATE_DISCONNECTED = 3;
    public static final int CONNECTION_STATE_UNKNOWN_DEVICE = 4;
    public static final int CONNECTION_STATE_TIMEOUT = 6;
    public static final int CONNECTION_STATE_WRONG_PASSWORD = 5;
    public static final int CONNECTION_STATE_UNSUPPORTED = 7;
    public static final int CONNECTION_STATE_CONNECT_FAILED = 8;
    public static final int CONNECTION_STATE_SESSION_TIMEOUT = 9;
    public static final int CONNECTION_STATE_SESSION_CONNECTED = 10;
    public static final int CONNECTION_STATE_SESSION_CLOSED_TIMEOUT = 13;
    public static final int CONNECTION_STATE_DEVICE_REQUEST_DISCONNECT = 15;
    public static final int CONNECTION_STATE_REACH_MAX_CONNECTIONS = 14;
    /**
     * The only negative state code, so it can never collide with the non-negative codes above.
     */
    public static final int CONNECTION_STATE_REQUIRE_DOWNGRADE = -100;
    public static final int FRAME_TYPE_DEVICE_REQUEST_DISCONNECT = 0x06;

    //通道定义
    public static final byte ChannelModeCMD = 0x00;
    /**
     * Channel numbers; startShow compares specifyVideoChannel against ChannelModeVideoMini (6) to
     * decide whether the mini video receive flag turns on.
     */
    public static final int ChannelModeAudio = 0x01;
    public static final int ChannelModeVideo = 0x02;
    public static final int ChannelModePlayBackVideo = 0x03;
    public static final int ChannelModePlayBackAudio = 0x04;
    public static final int ChannelModeSpeak = 0x05;
    public static final int ChannelModeVideoMini = 0x06;

    public static final int BUF_MSG_MAX_SIZE = 1024;
    public static final int VIDEO_BUF_SIZE = 1000000;
    public static final int FRAME_INFO_SIZE = 16;

    public static final int SESSION_TIME_OUT = 1025;
    public static final int SESSION_TIME_OUT_FIXED = 1030;

    public interface OnFrameType3ArriveCallback {
        void onArrive(int frameIndex);
    }


    public String p2pPlatform;
    public String myWanIP;
    public String remoteIp;
    public String mode;
    public int avIndex;
    public long deviceId;
    public int is_online;
    public String uid;
    public String p2pid;
    public boolean isShared;
    public String checkPwd;
    public volatile int connectionState;

    public String deviceName = "";
    /**
     * Receives media callbacks. A single slot, so registering a second listener replaces the
     * first, and unregisterCameraAVListener clears it only when the same instance is passed.
     */
    protected transient OnICameraAVListener cameraAVListener;
    private byte lanSearchMode;
    public String viewAccount = "admin";
    public String viewPwd = "admin888888";
    public String desKey;

    private int cameraIndex = 0;

    /**
     * -1 means no override. When set, startShow and stopShow copy it into avChannel before
     * building the stream commands.
     */
    public int specifyVideoChannel = -1;
    /**
     * Starts at the 8-second default and is read by subclasses; this class only stores it.
     */
    protected long dataReceiveTimeOut = TIME_OUT_WHEN_NOT_RECEIVE_DATA;
    /**
     * Only the value 1 counts as pre-connect (see isPreConnect), which together with
     * lowPowerDevice drives the enter/leave setup commands.
     */
    public int preConnect = 0;

    private OnSpeakCommandCallback speakCommandCallback;

    public String device_type;

    public int avChannel = -1;
    //副码流
    public int avChannelMini = -1;
    //接收音频通道号
    public int chIndexForRecvAudio = -1;
    //对讲音频通道号
    public int chIndexForSendAudio = -1;
    //p2p成功之后的ID
    public volatile int sessionID = -1;
    //回放状态下的音视频 通道号
    public int avIndex_P = -1;

    /**
     * Shared with subclasses; no method shown here takes it.
     */
    protected Lock lock = new ReentrantLock();

    /**
     * Each IO thread checks its own flag and also that it is still the thread stored in its field,
     * so replacing or nulling the field ends the old loop on its next pass.
     */
    protected CameraThread sendIOCtrlThread;
    protected volatile boolean isRunningSendIOCtrlThread = false;
    protected CameraThread recvIOCtrlThread;
    protected volatile boolean isRunningRecvIOCtrlThread = false;
    protected CameraHandlerThread recvVideoThread;
    protected volatile boolean isRunningRecvVideoThread = false;
    protected CameraHandlerThread recvVideoMiniThread;

    protected CameraHandlerThread recvAudioThread;
    protected volatile boolean isRunningRecvAudioThread = false;
    protected volatile boolean isRunningSendAudioThread = false;

    //回放 传输音视频接收的线程
    protected CameraHandlerThread playbackVideoThread;
    //回放 传输音频接收的线程
    protected CameraHandlerThread playbackAudioThread;
    protected volatile boolean isRunningRecvAudioThread_P = false;
    protected volatile boolean isRunningRecvVideoThread_P = false;
    protected volatile boolean isRunningRecvVideoMiniThread = false;

    protected CameraHandler playbackVideoHandler;
    protected CameraHandler playbackAudioHandler;

    /**
     * Only toggled by startAudio and stopAudio here; subclasses decide what playing audio means.
     */
    protected boolean isPlayAudio = false;
    protected boolean isPlaybackPause = false;
    protected boolean isPlaybackStop = false;

    protected OnFrameType3ArriveCallback onFrameType3ArriveCallback;
    /**
     * Unbounded FIFO of pending commands. Producers never block; the sender thread blocks in
     * take() until a message arrives or it is interrupted.
     */
    protected LinkedBlockingQueue<IOCtrlMsg> ioCtrlQueue = new LinkedBlockingQueue<>();
    protected CameraHandler recvVideoHandler;
    protected CameraHandler recvVideoMiniHandler;
    protected CameraHandler recvAudioHandler;

    /**
     * External listeners for IO data and state changes. Order of registration is the order of
     * delivery, and disconnect refuses to act while this list is non-empty.
     */
    protected final transient List<OnICameraListener> onICameraListenerList = new ArrayList<>();
    protected transient OnICameraRecordListener recordListener;
    protected transient OnICameraPlaybackListener playbackListener;
    protected int timeout_ms = 1000;
    protected boolean iFrameFirst = false;
    protected boolean reConnected = false;
    /**
     * Created in the constructor and final, so every state change and forwarded IO reply from this
     * class and subclasses goes through it and then out to onICameraListenerList.
     */
    protected final transient OnICameraListener internalCameraListener;
    protected boolean enableLanSearch = false;
    /**
     * Tracks whether reSendPwd has already sent the password since the last doStartThread reset; a
     * second call disconnects instead of sending again.
     */
    private boolean pwdSent = false;
    protected float maxAmplitude = 0;
    /**
     * Set false when a password request is sent and true when the device answers with type 32771,
     * so subclasses can tell whether a reply arrived.
     */
    protected boolean isRecvPwd;
    /**
     * Single-threaded, so connection attempts queued by doStartThread run one at a time in order.
     */
    protected ExecutorService executorService = null;
    public int remotePort = 0;
    private long clickTime = 0;
    /**
     * When true, sendPwd replaces the stored password with a time-based token, and pre-connect
     * mode sends the setup commands.
     */
    protected boolean lowPowerDevice;

    /**
     * Stores the identity and password, resets every running flag so no thread loop starts early,
     * creates the connect executor, and builds the internal listener that relays events to
     * external listeners.
     */
    public Camera(String uid, String p2pid, String name, String checkPwd) {
        this.uid = uid;
        this.p2pid = p2pid;
        this.deviceName = name;
        this.checkPwd = checkPwd;
        isRunningRecvAudioThread = false;
        isRunningRecvVideoThread = false;
        isRunningRecvIOCtrlThread = false;
        isRunningSendIOCtrlThread = false;
        isRunningSendAudioThread = false;
        isRunningRecvAudioThread_P = false;
        isRunningRecvVideoThread_P = false;
        connectionState = CONNECTION_STATE_NONE;
        isPlayAudio = false;

        TGLog.i(TAG, "[init] uid = " + uid);
        TGLog.i(TAG, "[init] p2pid = " + p2pid);
        TGLog.i(TAG, "[init] deviceName = " + name);
        TGLog.i(TAG, "[init] checkPwd = ***");

        initExecutor();
        // Both callbacks wrap the whole loop in one try, so an exception from one listener ends
        // delivery for that event and later listeners in the list miss it.
        internalCameraListener = new OnICameraListener() {

            @Override
            public void receiveIOCtrlData(int type, byte[] value) {
                TGLog.i(TAG, "[Internal][receiveIOCtrlData] type = %x", type);
                if (hasOutSideListener()) {
                    try {
                        for (OnICameraListener listener : Camera.this.onICameraListenerList) {
                            TGLog.i(TAG, "[Internal][receiveIOCtrlData] callback for : " + listener);
                            listener.receiveIOCtrlData(type, value);
                        }
                    } catch (Throwable throwable) {
                        TGLog.i(TAG, "[Internal][receiveIOCtrlData] throwable = " + throwable);
                    }
                }
            }

            @Override
            public void receiveUpdateConnectStates(int state) {
                TGLog.i(TAG, uid + " Internal][receiveUpdateConnectStates] state = " + state);
                // With no external listener the state change is only logged; connectionState
                // itself is already updated by the caller before this runs.
                if (hasOutSideListener()) {
                    try {
                        for (OnICameraListener listener : Camera.this.onICameraListenerList) {
                            TGLog.i(TAG, uid + " [Internal][receiveUpdateConnectStates] callback for : " + listener);
                            listener.receiveUpdateConnectStates(state);
                        }
                    } catch (Throwable throwable) {
                        TGLog.i(TAG, uid + " [Internal][receiveUpdateConnectStates] throwable = " + throwable);
                    }
                } else {
                    TGLog.i(TAG, uid + " [Internal][receiveUpdateConnectStates] hasOutSideListener  null");
                }
            }
        };
    }

    /**
     * The single worker thread is named "thread_p2p_connect" so connection work can be told apart
     * in thread dumps and logs.
     */
    private void initExecutor() {
        executorService = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setName("thread_p2p_connect");
                return thread;
            }
        });
    }

    /**
     * Called on the executor thread after connectionState has been set to CONNECTING; the subclass
     * has to move the state on from CONNECTING, because doStartThread ignores calls while it stays
     * there.
     */
    protected abstract void startConnect();

    protected abstract void sessionClose();

    /**
     * Default does nothing; subclasses may close a leftover session before each connection
     * attempt.
     */
    protected void sessionForceClose() {

    }

    /**
     * Performs the actual transmit for one dequeued message; the return code is only logged by the
     * sender thread.
     */
    protected abstract int sendIOCtrl(IOCtrlMsg msg);

    /**
     * Called in a loop by the receiver thread; any negative return ends that thread.
     */
    protected abstract int recvIOCtrlFromDeviceHandle();

    protected abstract void disconnectInternal();

    /**
     * The loop waits in one-second sleeps until a session exists, then calls the subclass receive
     * hook repeatedly. It stops when the flag clears, when recvIOCtrlThread no longer points at
     * this thread, or when the hook returns negative.
     */
    private void startRecvIOCtrlThread() {

        recvIOCtrlThread = new CameraThread(() -> {
            TGLog.i(TAG, getTag() + " recvIOCtrlFromDeviceThread start ......%s(%s)", deviceName, uid);
            while (isRunningRecvIOCtrlThread && Thread.currentThread() == recvIOCtrlThread) {

                // No session yet, so sleep rather than spin; the flag is rechecked after each
                // second, so a stop takes effect within about one second.
                if (sessionID < 0) {
                    TGLog.i(TAG, getTag() + " recvIOCtrlFromDeviceThread sleep ......%s(%s)", deviceName, uid);
                    SystemClock.sleep(1000);
                    continue;
                }
                int ret = recvIOCtrlFromDeviceHandle();
                TGLog.i(TAG, " recvIOCtrlFromDeviceThread recvIOCtrlFromDeviceHandle ret = " + ret);
                // A negative result ends the loop for good; a new receiver thread is only created
                // through createIOCtrlThread.
                if (ret < 0) {
                    break;
                }
            }
            TGLog.i(TAG, getTag() + " recvIOCtrlFromDeviceThread exit ......%s(%s)", deviceName, uid);
        });
        recvIOCtrlThread.setName("recvIOCtrlFromDeviceThread");
        recvIOCtrlThread.start();
    }

    /**
     * Held in a field so that removeCallbacks, which matches by instance, can cancel exactly the
     * delayed leave posted by setLowPowDevicePreconnect.
     */
    private Runnable leaveSetupRunnable = this::setLeaveSetupCMD;

    private void cancelLeaveSetup() {
        TGThreadPool.getMainHandler().removeCallbacks(leaveSetupRunnable);
    }

    /**
     * The sender thread takes queued messages one at a time and hands each to the subclass
     * sendIOCtrl, so commands reach the device in the order sendIOCtrl enqueued them.
     */
    private void startSendIOCtrlThread() {
        sendIOCtrlThread = new CameraThread(new Runnable() {
            @Override
            public void run() {
                TGLog.i(TAG, getTag() + " sendIOCtrlFromMsgThread start ......%s", deviceName);
                while (isRunningSendIOCtrlThread && Thread.currentThread() == sendIOCtrlThread) {
                    // Messages stay queued while there is no session, so commands issued before
                    // connecting are sent once sessionID becomes valid, unless cleanIOCtrl or
                    // quitThread clears them first.
                    if (sessionID < 0) {
                        SystemClock.sleep(1000);
                        continue;
                    }
                    synchronized (this) {
                        IOCtrlMsg msg = null;
                        TGLog.i(TAG, getTag() + " " + uid + " sendIOCtrlFromMsgThread wait for msg ... " + ioCtrlQueue.size());
                        try {
                            // Blocks until a message exists; quitThread's interrupt lands here,
                            // leaves msg null and returns to the loop condition, which by then is
                            // false.
                            msg = ioCtrlQueue.take();
                        } catch (InterruptedException e) {
                            try {
                                TGLog.i(TAG, getTag() + " " + uid + " sendIOCtrlFromMsgThread interrupt ! ioCtrlQueue.size = " + ioCtrlQueue.size());
                            } catch (Throwable throwable) {
                                TGLog.i(TAG, getTag() + " " + uid + " sendIOCtrlFromMsgThread interrupt error 2: " + throwable);
                            }
                            e.printStackTrace();
                        }
                        // Reached only after an interrupt, and skips the send.
                        if (msg == null) {
                            continue;
                        }
                        // Log line uses getCmdInfo to name the type, for example 511 logs as
                        // IOTYPE_USER_IPCAM_START.
                        int ret = sendIOCtrl(msg);
                        TGLog.i(TAG, getTag() + " " + uid + " sendIOCtrlFromMsgThread ioctrlType: %s [%x]  rect:%d SID[%d] size:%d ", getCmdInfo(msg.ioType), msg.ioType, ret, sessionID, msg.ioCtrlBuf.length);
                        TGLog.i(TAG, getTag() + " " + uid + " sendIOCtrlFromMsgThread after send: ioCtrlQueue.size = " + ioCtrlQueue.size());
                    }
                }
                TGLog.i(TAG, getTag() + " sendIOCtrlFromMsgThread finish ......%s", deviceName);
            }
        });
        sendIOCtrlThread.setName("sendIOCtrlFromMsgThread");
        if (sendIOCtrlThread != null) {
            sendIOCtrlThread.start();
        }


    }

    /**
     * Halves the data: 16-bit PCM samples become one G.711 A-law byte each, so 320 input bytes
     * give a 160-byte output. The encode length is out.length * 2, so a trailing odd byte of input
     * is ignored.
     */
    protected byte[] audioPacketG711a(byte[] sampleBuf) {
        byte[] sound_buffer = new byte[sampleBuf.length / 2];
        G711A tg711a = new G711A();
        tg711a.encode(sampleBuf, 0, sound_buffer.length * 2, sound_buffer);
        return sound_buffer;
    }

    protected abstract void sendAudioData(byte[] sampleBuf, int leng);

    /**
     * Keeps the last six decimal digits of the wall-clock milliseconds, so the value wraps to 0
     * every 1,000,000 ms (1000 s); a clock reading ending in 123456 yields 123456.
     */
    protected int audioTimestamp() {
        return (int) (System.currentTimeMillis() % 1000000);
    }

    protected abstract String getTag();

    /**
     * Drops every pending command, for example before a new connection attempt so that old
     * commands are not sent on the new session.
     */
    public void cleanIOCtrl() {
        TGLog.i(TAG, "[cleanIOCtrl] ...");
        synchronized (this) {
            if (!ioCtrlQueue.isEmpty()) {
                TGLog.i(TAG, "[cleanIOCtrl] clear");
                ioCtrlQueue.clear();
            }
        }
    }

    /**
     * Clears all external listeners and media listeners at once; after this, disconnect is no
     * longer blocked by listeners.
     */
    public void clearListener() {
        onICameraListenerList.clear();
        recordListener = null;
        cameraAVListener=null;
        playbackListener=null;
        TGLog.i(TAG, getTag() + "[registerICameraListener] clear " + uid);
    }

    /**
     * Only starts an attempt; the outcome arrives later through receiveUpdateConnectStates.
     */
    public void connect() {
        TGLog.trace(getTag() + "_connect");
        TGLog.d(TAG, "connectionState === " + connectionState + "devicename = " + deviceName);
        doStartThread();
    }


    public int connectionState() {
        return connectionState;
    }

    /**
     * Both flags must be true before the threads start, or each loop would exit on its first
     * check.
     */
    protected void createIOCtrlThread() {

        isRunningSendIOCtrlThread = true;
        isRunningRecvIOCtrlThread = true;
        //初始化消息发送，接收线程
        startSendIOCtrlThread();
        startRecvIOCtrlThread();
    }

    /**
     * Switches LAN search off and replaces the password used by the next sendPwd.
     */
    public void disableLanSearch(String checkPwd) {
        enableLanSearch = false;
        this.checkPwd = checkPwd;
    }

    /**
     * Acts only when no external listener remains, so every screen that registered must unregister
     * before the connection is actually torn down.
     */
    public final void disconnect() {
        TGLog.i(TAG, getTag() + " [disconnect-camera] ");
        if (hasOutSideListener()) {
            TGLog.i(TAG, "[disconnect-camera] still has listener, not disconnect, size = " + onICameraListenerList.size());
            for (OnICameraListener outSideListener : onICameraListenerList) {
                TGLog.i(TAG, "[disconnect-camera]     |___ " + outSideListener);
            }
            return;
        }
        TGLog.i(TAG, "[disconnect-camera] no listener , call real disconnect ...");
        disconnectInternal();
    }

    /**
     * 通知ICamera 内部开始远程连接。
     */
    protected synchronized void doStartThread() {
        TGLog.i(TAG, uid + " Cs2Camera sessionID " + sessionID + " connectionState " + connectionState);
        TGLog.i(TAG, "connectionState = " + connectionState + ", enableLanSearch = " + enableLanSearch);
        // First guard on the caller's thread: a connecting or connected camera is left alone, so
        // repeated calls are cheap and do not restart anything.
        if (connectionState == CONNECTION_STATE_CONNECTING
                || connectionState == CONNECTION_STATE_CONNECTED) {
            return;
        }
        // Commands queued against the old session are dropped before a new one is opened.
        cleanIOCtrl();

        // An existing session is closed first, so the new attempt starts without one.
        if (sessionID >= 0) {
            sessionClose();
        }
        // Resets the reSendPwd state and tells the IO thread loops to stop; a later
        // createIOCtrlThread sets the flags again.
        pwdSent = false;
        isRunningSendIOCtrlThread = false;
        isRunningRecvIOCtrlThread = false;
        // Queued onto the single connect thread; if the executor is missing or shut down, the else
        // branch reports DISCONNECTED at once instead.
        if (executorService != null && !executorService.isShutdown()) {
            executorService.execute(new Runnable() {
                @Override
                public void run() {
                    // Rechecked on the worker because an earlier queued attempt may already have
                    // moved the state to CONNECTING or CONNECTED.
                    if (connectionState == CONNECTION_STATE_CONNECTING
                            || connectionState == CONNECTION_STATE_CONNECTED) {
                        return;
                    }
                    // The state is set before listeners are told and before startConnect runs, so
                    // a doStartThread call arriving meanwhile returns at its first guard.
                    connectionState = CONNECTION_STATE_CONNECTING;
                    receiveUpdateConnectStates(CONNECTION_STATE_CONNECTING);
                    sessionForceClose();
                    BizLogWrapper.uploadEventStart(EVENT_P2P_CONNECT);
                    startConnect();
                }
            });
        } else {
            TGLog.d(TAG, "connectionState = CONNECTION_STATE_DISCONNECTED");
            connectionState = CONNECTION_STATE_DISCONNECTED;
            receiveUpdateConnectStates(connectionState);
        }

    }


    /**
     * Turns LAN search on and resets checkPwd to a fixed value, overwriting whatever password was
     * stored; sendPwd then also sets the keep field to 1.
     */
    public void enableLanSearch() {
        enableLanSearch = true;
        checkPwd = "12345";
    }

    @Deprecated
    public void get2LensesCapZoomCMD() {
        sendIOCtrl(1106, new byte[8]);
    }

    protected int getAudioChannel() {
        return chIndexForRecvAudio;
    }

    protected int getAvChannel() {
        return this.avChannel;
    }

    protected int getAvChannelMini() {
        return avChannelMini;
    }

    @Deprecated
    public void getBatteryStatusCMD() {
        sendIOCtrl(1062, new byte[1]);
    }

    public long getClickTime() {
        return clickTime;
    }

    public String getDevice_type() {
        return device_type;
    }

    public byte getEnableLanSearch() {
        return lanSearchMode;
    }

    public float getMaxAmplitude() {
        return maxAmplitude;
    }

    /**
     * Turns a status code into log text. Codes 0 and above come back as the plain number, for
     * example 5 gives "5". Negative codes get a name and the code, for example -3 gives
     * "ERROR_PPCS_TIME_OUT[-3]". Unlisted negatives such as -14 get an empty name, giving "[-14]".
     */
    public String getP2pStatus(int code) {

        if (code >= 0) {
            return String.valueOf(code);
        }
        String err = "";
        switch (code) {
            case -1:
                err = "ERROR_PPCS_NOT_INITIALIZED";
                break;
            case -2:
                err = "ERROR_PPCS_ALREADY_INITIALIZED";
                break;
            case -3:
                err = "ERROR_PPCS_TIME_OUT";
                break;
            case -4:
                err = "ERROR_PPCS_INVALID_ID";
                break;
            case -5:
                err = "ERROR_PPCS_INVALID_PARAMETER";
                break;
            case -6:
                err = "ERROR_PPCS_DEVICE_NOT_ONLINE";
                break;
            case -7:
                err = "ERROR_PPCS_FAIL_TO_RESOLVE_NAME";
                break;
            case -8:
                err = "ERROR_PPCS_INVALID_PREFIX";
                break;
            case -9:
                err = "ERROR_PPCS_ID_OUT_OF_DATE";
                break;
            case -10:
                err = "ERROR_PPCS_NO_RELAY_SERVER_AVAILABLE";
                break;
            case -11:
                err = "ERROR_PPCS_INVALID_SESSION_HANDLE";
                break;
            case -12:
                err = "ERROR_PPCS_SESSION_CLOSED_REMOTE";
                break;
            case -13:
                err = "ERROR_PPCS_SESSION_CLOSED_TIMEOUT";
                break;
            case -15:
                err = "ERROR_PPCS_REMOTE_SITE_BUFFER_FULL";
                break;
            case -16:
                err = "ERROR_PPCS_USER_LISTEN_BREAK";
                break;
            case -17:
                err = "ERROR_PPCS_MAX_SESSION";
                break;
            case -19:
                err = "ERROR_PPCS_USER_CONNECT_BREAK";
                break;
            case -20:
                err = "ERROR_PPCS_SESSION_CLOSED_INSUFFICIENT_MEMORY";
                break;
            default:
                break;
        }

        return String.format("%s[%d]", err, code);
    }

    public int getPreConnect() {
        return preConnect;
    }

    @Deprecated
    public void getPrimaryViewCmd() {
        sendIOCtrl(1088, new byte[1]);
    }

    public String getRemoteIp() {
        return remoteIp;
    }

    public int getRemotePort() {
        return remotePort;
    }

    protected int getSendAudioChannel() {
        return chIndexForSendAudio;
    }

    @Deprecated
    public void getSignalLevelCMD() {
        sendIOCtrl(1064, new byte[1]);
    }

    @Deprecated
    public void getWatchPosCMD() {
        sendIOCtrl(1112, new byte[8]);
    }

    @Deprecated
    public void getZoomOr2LensesCMD() {
        getZoomOr2LensesCMD(0);
    }

    /**
     * Any registered external listener counts, which is what keeps disconnect from acting.
     */
    protected boolean hasOutSideListener() {
        return onICameraListenerList.size() > 0;
    }

    public void live_clearBuffer() {

    }

    public boolean isConnected() {
        return connectionState == CONNECTION_STATE_CONNECTED;
    }

    public boolean isEnableLanSearch() {
        return enableLanSearch;
    }

    /**
     * Wider than isNotConnected2: it also treats NONE and SESSION_CLOSED_TIMEOUT (13) as not
     * connected, while states such as TIMEOUT or WRONG_PASSWORD return false in both.
     */
    public boolean isNotConnected() {
        return connectionState == CONNECTION_STATE_NONE
                || connectionState == CONNECTION_STATE_CONNECT_FAILED
                || connectionState == CONNECTION_STATE_DISCONNECTED
                || connectionState == CONNECTION_STATE_SESSION_CLOSED_TIMEOUT;
    }

    public boolean isNotConnected2() {
        return connectionState == CONNECTION_STATE_CONNECT_FAILED
                || connectionState == CONNECTION_STATE_DISCONNECTED;
    }

    public boolean isPreConnect() {
        return preConnect == 1;
    }

    public boolean isRunningLiveVideo() {
        return isRunningRecvVideoThread;
    }

    /**
     * playback
     */

    public void playback_GetRecordList(String day) {
        // The day text becomes the start and end of that day by appending 00:00:00 and 23:59:59,
        // and both are parsed with DateUtil.DEFAULT_PATTERN. The day is expected in that pattern's
        // date form.
        String time_str = String.format("%s 00:00:00", day);
        String time_end_str = String.format("%s 23:59:59", day);

        long start_time = DateUtil.string2Millis(time_str, DateUtil.DEFAULT_PATTERN);
        long end_time = DateUtil.string2Millis(time_end_str, DateUtil.DEFAULT_PATTERN);
        TGLog.d(TAG, "playback_GetRecordList " + day);
        // Requests the event list for that whole-day range; the reply comes back as IO data to the
        // listeners.
        sendIOCtrl(32768,
                AVIOCTRLDEFs.SMsgAVIoctrlExListEventReq.parseContent(start_time, end_time, 0, (byte) 0));
    }

    /**
     * Only sets the local pause flag and sends no command to the device; startShow and
     * playback_PlayRecord clear it.
     */
    public void playback_Pause() {
        if (isPlaybackPause) {
            return;
        }
        isPlaybackPause = true;
    }

    /**
     * Clears both pause and stop, so a later playback_Stop sends its command again.
     */
    public void playback_PlayRecord(long time) {
        isPlaybackPause = false;
        isPlaybackStop = false;
        Log.d(TAG, "playback_PlayRecord time: " + DateUtil.getStrToTime(time));
        sendIOCtrl(794,
                AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(avIndex_P, 16, 0, time));
    }

    /**
     * Repeated stops send one command only, until playback_PlayRecord resets the flag.
     */
    public void playback_Stop() {
        if (isPlaybackStop) {
            return;
        }
        isPlaybackStop = true;
        TGLog.d(TAG, "playback_Stop");
        sendIOCtrl(794,
                AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(avIndex_P, 1, 0, 0L));
    }

    public void playback_clearBuffer() {

    }

    /**
     * The speed is halved by a right shift before sending: 4 sends 2, 2 sends 1, and 1 sends 0.
     */
    public void playback_speed(int speed) {
        sendIOCtrl(794,
                AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(avIndex_P, 4, speed >> 1, 0L));
    }

    /**
     * Sets the playback flags before the subclass starts its receive threads, because those loops
     * check the flags.
     */
    public void playback_startShow() {
        isRunningRecvAudioThread_P = true;
        isRunningRecvVideoThread_P = true;
        playBackRecvThread();
    }

    /**
     * Stops the receive loops by flag, sends the same play-control stop as playback_Stop, and
     * drops frames already posted to the playback handlers.
     */
    public void playback_stopShow() {
        TGLog.d(TAG, "MediaSync2 playback_stopShow");
        isRunningRecvAudioThread_P = false;
        isRunningRecvVideoThread_P = false;
        sendIOCtrl(794,
                AVIOCTRLDEFs.SMsgAVIoctrlPlayRecord.parseContent(avIndex_P, 1, 0, 0L));
        if (playbackVideoHandler != null) {
            playbackVideoHandler.removeCallbacksAndMessages(null);
        }
        if (playbackAudioHandler != null) {
            playbackAudioHandler.removeCallbacksAndMessages(null);
        }
    }

    protected abstract void playBackRecvThread();

    /**
     * Synchronized with doStartThread and startShow, so teardown does not interleave with a new
     * attempt or with thread creation. All flags are cleared first, so each loop sees the stop
     * even before it is interrupted.
     */
    protected synchronized void quitThread(boolean fromDisconnect) {
        TGLog.i(TAG, "[quitThread] fromDisconnect = " + fromDisconnect);
        isRunningRecvIOCtrlThread = false;
        isRunningSendIOCtrlThread = false;

        isRunningRecvAudioThread = false;
        isRunningRecvVideoThread = false;
        isRunningRecvVideoMiniThread = false;

        isRunningRecvAudioThread_P = false;
        isRunningRecvVideoThread_P = false;


        // Only a disconnect also closes the connect thread; other teardowns leave it for reuse.
        if (fromDisconnect) {
            closeConnectThread();
        }

        if (recvVideoThread != null) {
            // quitSafely exists from API 18 on and lets messages already due finish; older devices
            // only get an interrupt, and the looper may keep running.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                recvVideoThread.quitSafely();
            } else {

                if (recvVideoThread.isAlive()) {
                    recvVideoThread.interrupt();
                    TGLog.d(TAG, "onStop recvVideoThread interrupted");
                }
            }
            recvVideoThread = null;
        }

        if (recvAudioThread != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                recvAudioThread.quitSafely();
            } else {
                if (recvAudioThread.isAlive()) {
                    recvAudioThread.interrupt();
                    TGLog.d(TAG, "onStop recvAudioThread interrupted");
                }
            }
            recvAudioThread = null;
        }

        if (recvVideoMiniThread != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                recvVideoMiniThread.quitSafely();
            } else {
                if (recvVideoMiniThread.isAlive()) {
                    recvVideoMiniThread.interrupt();
                    TGLog.d(TAG, "onStop recvVideoMiniThread interrupted");
                }
            }
            recvVideoMiniThread = null;
        }

        // Pending commands are discarded, so nothing queued now is sent on a later session.
        TGLog.i(TAG, "[quitThread] ioCtrlQueue.size() = " + ioCtrlQueue.size());
        ioCtrlQueue.clear();

        // The interrupt wakes a blocked take() or sleep so the loop can see its cleared flag.
        if (recvIOCtrlThread != null && recvIOCtrlThread.isAlive()) {
            recvIOCtrlThread.interrupt();
            TGLog.d(TAG, "recvIOCtrlThread interrupted");
            recvIOCtrlThread = null;
        }

        if (sendIOCtrlThread != null) {

            if (sendIOCtrlThread.isAlive()) {
                sendIOCtrlThread.interrupt();
                TGLog.d(TAG, "sendIOCtrlFromMsgThread interrupted");
            }
            sendIOCtrlThread = null;
        }

    }

    protected void closeConnectThread() {

    }

    /**
     * The first call sends the password; any later call before doStartThread resets pwdSent
     * disconnects instead.
     */
    public void reSendPwd() {
        if (pwdSent) {
            disconnectInternal();
        } else {
            sendPwd();
            pwdSent = true;
        }
    }

    /**
     * Subclass entry point for IO data; forwards straight to the internal listener without the
     * password or talk handling of recvIOCtrlFromDeviceContentHandle.
     */
    protected void receiveIOCtrlData(int ioCtrlType, byte[] ioCtrlBuf) {
        TGLog.d(TAG, "receiveUpdateConnectStates type = " + ioCtrlType);
        if (internalCameraListener != null) {
            internalCameraListener.receiveIOCtrlData(ioCtrlType, ioCtrlBuf);
        }
    }

    protected void receiveUpdateConnectStates(int connectState) {
        TGLog.d(TAG, "receiveUpdateConnectStates state = " + connectState + ", name = " + deviceName);
        if (internalCameraListener != null) {
            internalCameraListener.receiveUpdateConnectStates(connectState);
        }
    }

    /**
     * Routes one device reply. Talk results are checked first for every type. Type 32771 is the
     * password reply and sets the connection state. Type 795 goes to playbackControl. All other
     * types, including type 1, go on to the listeners.
     */
    protected void recvIOCtrlFromDeviceContentHandle(int ioCtrlType, byte[] ioCtrlBuf) {
        TGLog.i(TAG, getTag() + " [recvIOCtrlFromDeviceContentHandle] ioCtrlType = %x isRunningRecvIOCtrlThread:" + isRunningRecvIOCtrlThread, ioCtrlType);

        // Replies that arrive after the receive flag was cleared are dropped, so a stopped
        // connection no longer reports data.
        if (ioCtrlBuf == null || !isRunningRecvIOCtrlThread) {
            TGLog.i(TAG, getTag() + " [recvIOCtrlFromDeviceContentHandle] ioCtrlType = %x  buffer null", ioCtrlType);
            return;
        }
        handleSpeakCmdResult(ioCtrlType, ioCtrlBuf);

        if (ioCtrlType == 32771) {
            HashMap<String, String> params = new HashMap<>();
            params.put("uuid", uid);
            BizLogWrapper.uploadEventEnd("p2p_send_pwd",params);

            isRecvPwd = true;
            // The result is a little-endian int at offset 0; 0 means the password was accepted,
            // and any other value sets WRONG_PASSWORD.
            int result = Packet.byteArrayToInt_Little(ioCtrlBuf, 0);
            TGLog.i(TAG, getTag() + " [recvIOCtrlFromDeviceContentHandle] IOTYPE_USEREX_IPCAM_PASSWORD_RESP result = " + result);

            if (result == 0) {//返回为零密码成功
                TGLog.i(TAG, getTag() + " PASSWORD Check Pass ");
                connectionState = CONNECTION_STATE_CONNECTED;
                receiveUpdateConnectStates(CONNECTION_STATE_CONNECTED);
                // Sent right after CONNECTED so a pre-connected low-power device enters setup
                // straight away.
                setLowPowDevicePreconnect();
            } else {
                TGLog.i(TAG, getTag() + " CONNECTION_STATE_WRONG_PASSWORD ");
                BizLogWrapper.uploadLogN(EVENT_P2P_CONNECT,String.format("uuid: %s pwd:%s Cs2Camera CONNECTION_STATE_WRONG_PASSWORD ", uid, "***"));
                connectionState = CONNECTION_STATE_WRONG_PASSWORD;
                receiveUpdateConnectStates(CONNECTION_STATE_WRONG_PASSWORD);

                TGLog.d(TAG, String.format("打开设备：%s p2p:%s CONNECTION_STATE_WRONG_PASSWORD", deviceName,p2pid));
            }
        } else if (ioCtrlType == 795) {
            playbackControl(ioCtrlType, ioCtrlBuf);
        } else {
            if(internalCameraListener!=null) {
                internalCameraListener.receiveIOCtrlData(ioCtrlType, ioCtrlBuf);
            }
        }
    }

    /**
     * 处理对讲命令的设备返回结果
     */
    private void handleSpeakCmdResult(int ioCtrlType, byte[] ioCtrlBuf) {
        // Only type 1 replies carry a command and an error code to inspect; everything else
        // returns at once.
        if (ioCtrlType != 1) {
            return;
        }

        // The reply is parsed and logged for any command; only the 818 command, which
        // startSpeaking sends, is handled further.
        AVIOCTRLDEFs.Tcis_ErrorResp pErrorResp = new AVIOCTRLDEFs.Tcis_ErrorResp(ioCtrlBuf);
        TGLog.i(TAG, "[handleSpeakCmdResultIfNeeded] TCI_CMD_ERROR_RESP cmd = %x", pErrorResp.cmd);
        TGLog.i(TAG, "[handleSpeakCmdResultIfNeeded] TCI_CMD_ERROR_RESP error = %d", pErrorResp.err);

        // 非对讲命令，不做额外处理
        if (pErrorResp.cmd != 818) {
            return;
        }

        // 成功
        if (pErrorResp.err == 0) {
            // err 0 means the talk request succeeded.
            if (speakCommandCallback != null) {
                speakCommandCallback.onSuccess();
            }
        }

        // 改用旧的对讲命令
        if (pErrorResp.err == 3) {
            // err 3 retries with startSpeakingOld (type 848) and reports success immediately,
            // before the device has answered the retry.
            startSpeakingOld();
            if (speakCommandCallback != null) {
                speakCommandCallback.onSuccess();
            }
        }

        // 双向对讲开启权限不足
        if (pErrorResp.err == 0x07) {
            // err 7 is reported as not allowed. Any other error code triggers no callback, so the
            // caller hears nothing.
            if (speakCommandCallback != null) {
                speakCommandCallback.onNotAllowed();
            }
        }

    }

    /**
     * Replaces any earlier AV listener.
     */
    public void registerCameraAVListener(OnICameraAVListener avListener) {
        this.cameraAVListener = avListener;
        TGLog.i(TAG, getTag() + " registerCameraAVListener");
    }

    /**
     * Null is ignored and logged with a stack trace to find the caller. A listener already present
     * is not added twice, so each one receives every event once.
     */
    public void registerICameraListener(OnICameraListener _listener) {

        String prefix = "[" + deviceName + "|" + uid + "]";
        if (_listener == null) {
            TGLog.i(TAG, prefix + "[registerICameraListener] ignore null value " + Log.getStackTraceString(new Throwable()));
            return;
        }
        if (!onICameraListenerList.contains(_listener)) {
            onICameraListenerList.add(_listener);
            TGLog.i(TAG, prefix + "[registerICameraListener] add listener = " + _listener);
        }
    }

    /**
     * Calls connect when the state is anything but CONNECTED; doStartThread itself also returns
     * while CONNECTING, so a pending attempt is not restarted.
     */
    public void registerICameraListenerAndConnect(OnICameraListener _listener) {
        registerICameraListener(_listener);
        if (!isConnected()) {
            connect();
        }
    }

    /**
     * A negative send channel is only logged and the data is still sent. leng is half the input
     * length, which equals the encoded length: 640 input bytes give leng 320.
     */
    public void sendAudioData(byte[] sampleBuf) {
        if (getSendAudioChannel() < 0) {
            TGLog.d(TAG, "sendAudioThread  %d", getSendAudioChannel());
        }
        int leng = sampleBuf.length / 2;
        byte[] sound_buffer = audioPacketG711a(sampleBuf);

        sendAudioData(sound_buffer, leng);
    }

    /**
     * Never blocks and never fails for capacity, because the queue is unbounded. The message is
     * sent later, in FIFO order, by the sender thread.
     */
    public void sendIOCtrl(int ioType, byte[] ioCtrlBuf) {
        TGLog.i(TAG, "[sendIOCtrl] ioType =  %x", ioType);
        synchronized (this) {
            ioCtrlQueue.offer(new IOCtrlMsg(ioType, ioCtrlBuf));
        }
    }

    @Deprecated
    public void sendPTZCMD(int command, int value) {
        sendIOCtrl(4097,
                AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) command, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) value));
    }

    @Deprecated
    public void sendPTZCMDShort(int command, int value) {
        // Maps the command to a move: 6 gives leftRight 5, 3 gives -5, 1 gives upDown 10, 2 gives
        // -10, and any other command gives 0 for both.
        sendPTZCMDShort(command == 6 ? 5 : command == 3 ? -5 : 0, command == 1 ? 10 : command == 2 ? -10 : 0, 0, value);
    }

    @Deprecated
    public void sendPTZCMDShort(int leftRight, int upDown, int increase, int speed) {
        sendIOCtrl(4096,
                AVIOCTRLDEFs.SMsgAVIoctrlPtzShortCmd.parseContent(leftRight, upDown, increase, speed));
    }

    /**
     * Queues the password request with type 32770, which getCmdInfo names CHECK_PASSWORD_REQ. The
     * reply is handled as type 32771 in recvIOCtrlFromDeviceContentHandle.
     */
    public void sendPwd() {
        BizLogWrapper.uploadLogN("P2p_live",String.format("P2P_LIVE_PWD_START  p2p:%s uuid:%s revTime:%s",p2pid, uid,DateUtil.getHmss()));
        BizLogWrapper.uploadEventStart("p2p_send_pwd");
        byte[] viewPass = checkPwd.getBytes();
        isRecvPwd = false;
        // The extra field is 1 when LAN search is enabled and 0 otherwise.
        int keep4Byte = enableLanSearch ? 1 : 0;

        // Low-power devices get "<unix seconds> <MACCrypto.encodeMD5(seconds, uid)>" instead of
        // the stored password, and this overwrites checkPwd. If hashing throws, viewPass keeps the
        // previous checkPwd bytes.
        if(lowPowerDevice){
            String timeStamp = String.valueOf( System.currentTimeMillis() / 1000);
            try {
                checkPwd = String.format("%s %s",timeStamp,MACCrypto.encodeMD5(timeStamp,uid));
                viewPass = checkPwd.getBytes();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            }
        }
        TGLog.d(TAG, " password len %d %s  lp:%s", checkPwd.length(), "***", JSON.toJSONString(lowPowerDevice));
        sendIOCtrl(32770,
                AVIOCTRLDEFs.SMsgAVIoctrlExPassWordReq.parseContent(viewPass, keep4Byte));
    }

    @Deprecated
    public void set2LensesCmd(float lensesObj) {
        sendIOCtrl(1032,
                AVIOCTRLDEFs.Tcis_SetPtzPosReq.parseContent(-1.0F, -1.0F, lensesObj, 0, 1));
    }

    @Deprecated
    public void setAlarmLightStateCMD(int alarm) {
        sendIOCtrl(1090, AVIOCTRLDEFs.Tcis_AlarmLightState.parseContent(alarm));
    }

    public void setCameraIndex(int index) {
        TGLog.i(TAG, "[setVideoChannel] " + this.cameraIndex);
        this.cameraIndex = index;
    }

    public void setClickTime(long clickTime) {
        this.clickTime = clickTime;
    }


    @Deprecated
    public void setCloseCMD(int requestReason) {
        sendIOCtrl(1044, AVIOCTRLDEFs.Tcis_SetCameraStatus.parseContent(requestReason));
    }

    public void setDataReceiveTimeOut(long dataReceiveTimeOut) {
        this.dataReceiveTimeOut = dataReceiveTimeOut;
    }

    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }

    @Deprecated
    public void setDoorBellCallAnswer(int answer) {
        TGLog.i(TAG, "[setDoorBellCallAnswer] " + answer);
        sendIOCtrl(1104, AVIOCTRLDEFs.Tcis_AnswerToCall.parseContent(answer));
    }

    public void setEnableLanSearch(byte lanMode) {
        this.lanSearchMode = lanMode;
    }

    @Deprecated
    public void setEnterSetupCMD() {
        sendIOCtrl(824, new byte[1]);
        cancelLeaveSetup();
    }

    @Deprecated
    public void setLeaveSetupCMD() {
        sendIOCtrl(822, new byte[1]);
        cancelLeaveSetup();
    }

    @Deprecated
    public void setLedStatusCMD(int led) {
        sendIOCtrl(1058, AVIOCTRLDEFs.Tcis_SetCameraStatus.parseContent(led));
    }

    /**
     * Applies only to low-power devices in pre-connect mode. They are put into setup right away,
     * and a leave is scheduled on the main thread 60 * 1000 ms later. Cancelling first keeps at
     * most one leave pending.
     */
    public void setLowPowDevicePreconnect() {
        if (lowPowerDevice && isPreConnect()) {
            TGLog.i(TAG, getTag() + " lowPower Device preconnect send ENTER_SETUP  ");
            sendIOCtrl(824, new byte[1]);
            cancelLeaveSetup();
            TGThreadPool.getMainHandler().postDelayed(leaveSetupRunnable, 60 * 1000);//低耗电设备 预连接状态 进入SETUP 1 分钟之后退出
        }
    }

    public void setLowPowerDevice(boolean lowPowerDevice) {
        this.lowPowerDevice = lowPowerDevice;
    }


    @Deprecated
    public void setMicrophoneCMD(int microphone) {
        sendIOCtrl(32820, AVIOCTRLDEFs.Tcis_SetMicroPhoneReq.parseContent(microphone));
    }

    public void setOnFrameType3ArriveCallback(OnFrameType3ArriveCallback onFrameType3ArriveCallback) {
        this.onFrameType3ArriveCallback = onFrameType3ArriveCallback;
    }

    public void setOnSpeakCommandCallback(OnSpeakCommandCallback callback) {
        speakCommandCallback = callback;
    }

    public void setPlaybackListener(OnICameraPlaybackListener playbackListener) {
        this.playbackListener = playbackListener;
    }

    public void setPreConnect(int preconnect) {
        this.preConnect = preconnect;
    }

    @Deprecated
    public void setPrimaryViewCmd(int viewMode) {
        sendIOCtrl(1086,
                AVIOCTRLDEFs.Tcis_SetPrimaryView.parseContent(viewMode));
    }

    public void setRecordListener(OnICameraRecordListener recordListener) {
        this.recordListener = recordListener;
    }

    public void setRemoteIp(String remoteIp) {
        this.remoteIp = remoteIp;
    }

    public void setRemotePort(int remotePort) {
        this.remotePort = remotePort;
    }

    public void setVideoChannel(int videoChannel) {
        TGLog.i(TAG, "[setVideoChannel] " + videoChannel);
        specifyVideoChannel = videoChannel;
    }

    public void startAudio() {
        isPlayAudio = true;
    }

    /**
     * Starts live viewing. It sets the receive flags, takes a pre-connected low-power device out
     * of setup, sends the video start (511) and audio start (768) commands, and makes sure the
     * receive HandlerThreads exist.
     */
    public synchronized void startShow() {
        TGLog.d(TAG, "startShow");
        TGLog.d(TAG, "ThreadCS2Video startShow");
        String s = String.format("P2P_LIVE_SHOW_START  p2p:%s uuid:%s recTime:%s",p2pid, uid,DateUtil.getHmss());
        BizLogWrapper.uploadLogN("P2p_live",s);
        TGLog.d(TAG,s);

        isRunningRecvVideoThread = true;
        isRunningRecvAudioThread = true;
        startShowLeaveSetup();

        // With an override, avChannel is replaced before the command is built; choosing
        // ChannelModeVideoMini (6) also turns on the mini video flag.
        if (specifyVideoChannel != -1) {
            this.avChannel = specifyVideoChannel;

            if (specifyVideoChannel == ChannelModeVideoMini) {
                isRunningRecvVideoMiniThread = true;
            }
        }

        TGLog.i(TAG, "[startShow] avChannel = " + avChannel);
        TGLog.i(TAG, "[startShow] cameraIndex = " + cameraIndex);
        // Both commands go through the queue, so they reach the device only once a session exists.
        sendIOCtrl(511, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(getAvChannel(), cameraIndex));
        sendIOCtrl(768, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(getAudioChannel(), 0));
        isPlaybackPause = false;

        // Threads are created only when missing, because stopShow leaves them alive; only
        // quitThread ends and clears them. getLooper waits until each thread's looper is ready, so
        // the handler can be built right after start.
        if (recvVideoThread == null) {
            recvVideoThread = new CameraHandlerThread("CS2Video-thread");
            recvVideoThread.start();
            recvVideoHandler = new CameraHandler(recvVideoThread.getLooper());
        }
        if (recvAudioThread == null) {
            recvAudioThread = new CameraHandlerThread("CS2Audio-thread");
            recvAudioThread.start();
            recvAudioHandler = new CameraHandler(recvAudioThread.getLooper());
        }
        // Frames still queued from an earlier show are dropped before new ones arrive.
        recvVideoHandler.removeCallbacksAndMessages(null);
        recvAudioHandler.removeCallbacksAndMessages(null);

    }

    /**
     * Cancels the pending scheduled leave and sends the leave command now, because live video is
     * starting on a pre-connected low-power device.
     */
    public void startShowLeaveSetup(){
        if(lowPowerDevice&&isPreConnect()){
            setLeaveSetupCMD();
        }
    }

    /**
     * Sends the same start type as startShow but for the mini channel, with index 1.
     */
    public void startShowMini() {
        TGLog.i(TAG, "ThreadCS2Video startShowMini");
        isRunningRecvVideoMiniThread = true;
        sendIOCtrl(511, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(getAvChannelMini(), 1));
    }

    /**
     * Sets the send-audio flag before the device answers; the result comes back as a type 1 reply
     * handled by handleSpeakCmdResult.
     */
    public void startSpeaking() {
        TGLog.i(TAG, "[startSpeaking] ");
        isRunningSendAudioThread = true;
        sendIOCtrl(818, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(getSendAudioChannel(), 0));
    }

    public void startSpeakingOld() {
        TGLog.i(TAG, "[startSpeakingOld] ");
        isRunningSendAudioThread = true;
        sendIOCtrl(848, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(getSendAudioChannel(), 0));
    }

    public void stopAudio() {
        isPlayAudio = false;
    }

    /**
     * Applies the same channel override as startShow, so the stop is sent for the channel that was
     * started.
     */
    public void stopShow() {
        TGLog.d(TAG, "stopShow");
        if (specifyVideoChannel != -1) {
            this.avChannel = specifyVideoChannel;
            if (specifyVideoChannel == ChannelModeVideoMini) {
                isRunningRecvVideoMiniThread = false;
            }
        }
        sendIOCtrl(767, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(getAvChannel(), cameraIndex));
        sendIOCtrl(769, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(getAudioChannel(), 0));

        // Flags are cleared and handler queues emptied, but the HandlerThreads stay alive for the
        // next startShow.
        isRunningRecvVideoThread = false;
        isRunningRecvAudioThread = false;

        if (recvVideoHandler != null) {
            recvVideoHandler.removeCallbacksAndMessages(null);
        }

        if (recvAudioHandler != null) {
            recvAudioHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Mirrors startShowMini: stop type 767 for the mini channel with index 1, then drops queued
     * mini frames.
     */
    public void stopShowMini() {
        sendIOCtrl(767, AVIOCTRLDEFs.SMsgAVIoctrlAVStream.parseContent(getAvChannelMini(), 1));
        isRunningRecvVideoMiniThread = false;
        if (recvVideoMiniHandler != null) {
            recvVideoMiniHandler.removeCallbacksAndMessages(null);
        }
    }

    public void stopSpeaking() {
        sendIOCtrl(849, new byte[8]);
    }

    /**
     * Clears the slot only when the same instance is passed, so an older screen cannot remove a
     * newer screen's listener.
     */
    public void unregisterCameraAVListener(OnICameraAVListener avListener) {
        if (this.cameraAVListener == avListener) {
            this.cameraAVListener = null;
        }
        TGLog.i(TAG, getTag() + " unregisterCameraAVListener");
    }

    /**
     * Null and unknown listeners are ignored. Once the list is empty, disconnect can actually
     * disconnect.
     */
    public void unregisterICameraListener(OnICameraListener _listener) {
        String prefix = "[" + deviceName + "|" + uid + "]";
        if (_listener == null) {
            TGLog.i(TAG, prefix + "[un-registerICameraListener] ignore null value " + Log.getStackTraceString(new Throwable()));
            return;
        }


        if (onICameraListenerList.contains(_listener)) {
            TGLog.i(TAG, prefix + "[un-registerICameraListener] remove listener = " + _listener);
            onICameraListenerList.remove(_listener);

            if (onICameraListenerList.size() == 0) {
                TGLog.i(TAG, prefix + "[un-registerICameraListener] all clean, no more listener !");
            } else {
                TGLog.i(TAG, prefix + "[un-registerICameraListener] still has listener:");
                for (OnICameraListener outSideListener : onICameraListenerList) {
                    TGLog.i(TAG, prefix + "[un-registerICameraListener]       |___ " + outSideListener);
                }
            }

        }
    }


    @Deprecated
    public void sendPTZCMD(int command, int value, byte option) {
        sendIOCtrl(4097,
                AVIOCTRLDEFs.SMsgAVIoctrlPtzCmd.parseContent((byte) command, (byte) 0, option, (byte) 0, (byte) 0, (byte) value));
    }


    /**
     * Writes the session details into the caller's map, changing it in place, then reports the
     * connect event as finished.
     */
    protected void uploadP2pConnected(HashMap<String, String> param) {
        param.put("status", "success");
        param.put("uid", uid);
        param.put("sessionId", String.valueOf(sessionID));
        param.put("myWanIp", myWanIP);
        param.put("remoteIp", remoteIp);
        param.put("p2pMode", mode);
        TGLog.i(TAG, getTag() + " " + JSON.toJSONString(param));
        BizLogWrapper.uploadEventEnd(EVENT_P2P_CONNECT, JSON.toJSONString(param));
    }

    /**
     * The code argument is used as the event name, unlike uploadP2pConnected, which always uses
     * EVENT_P2P_CONNECT.
     */
    protected void uploadP2pFailed(String code, HashMap<String, String> param) {
        param.put("status", "failed");
        param.put("uid", uid);
        TGLog.i(TAG, getTag() + " " + JSON.toJSONString(param));
        BizLogWrapper.uploadEventEnd(code, JSON.toJSONString(param));
    }

    @Deprecated
    public void getZoomOr2LensesCMD(int index) {
        // The payload is the index as a 4-byte little-endian int, for example 1 becomes 01 00 00
        // 00.
        byte[] data = new byte[4];
        System.arraycopy(Packet.intToByteArray_Little(index), 0, data, 0, 4);
        sendIOCtrl(1034, data);
    }

    /**
     * True only for the four video codecs listed; any audio or other codec returns false.
     */
    protected boolean isVideoCodec(int codec) {
        return codec == AVFrames.MEDIA_CODEC_VIDEO_H264 || codec == AVFrames.MEDIA_CODEC_VIDEO_HEVC
                || codec == AVFrames.MEDIA_CODEC_VIDEO_MJPEG || codec == AVFrames.MEDIA_CODEC_VIDEO_IJPG;
    }

    /************thread begin******/
    public class CameraThread extends Thread implements Serializable {
        /**
         * Non-static inner class, so each instance keeps a reference to its Camera.
         */
        public CameraThread(Runnable runnable) {
            super(runnable);
        }
    }

    /**
     * HandlerThread subclass whose looper backs the CameraHandler receive queues; quitThread ends
     * it.
     */
    public class CameraHandlerThread extends HandlerThread implements Serializable {
        public CameraHandlerThread(String name) {
            super(name);
        }

        public CameraHandlerThread(String name, int priority) {
            super(name, priority);
        }
    }

    /**
     * Posts work onto the looper it was given; removeCallbacksAndMessages(null) is used throughout
     * to drop everything still queued.
     */
    public class CameraHandler extends Handler implements Serializable {
        public CameraHandler(Looper looper) {
            super(looper);
        }
    }

    /**
     * Used only to make log lines readable. The names are plain text, some with stray spaces, and
     * 810 and 811 share one name.
     */
    public String getCmdInfo(int cmd) {
        switch (cmd) {
            case 848:
                return "IOTYPE_USER_IPCAM_SPEAKERSTART";
            case 849:
                return "IOTYPE_USER_IPCAM_SPEAKERSTOP";

            case 255:
                return "IOTYPE_INNER_SND_DATA_DELAY";

            case 784:
                return "IOTYPE_USER_IPCAM_SETRECORD_REQ";
            case 785:
                return "IOTYPE_USER_IPCAM_SETRECORD_RESP";
            case 786:
                return "IOTYPE_USER_IPCAM_GETRECORD_REQ";
            case 787:
                return "IOTYPE_USER_IPCAM_GETRECORD_RESP";
            case 788:
                return "IOTYPE_USER_IPCAM_SETRCD_DURATION_REQ";
            case 789:
                return "IOTYPE_USER_IPCAM_SETRCD_DURATION_RESP";
            case 790:
                return "IOTYPE_USER_IPCAM_GETRCD_DURATION_REQ";
            case 791:
                return "IOTYPE_USER_IPCAM_GETRCD_DURATION_RESP";
            case 792:
                return "IOTYPE_USER_IPCAM_LISTEVENT_REQ";
            case 793:
                return "IOTYPE_USER_IPCAM_LISTEVENT_RESP";
            case 794:
                return "IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL";
            case 795:
                return "IOTYPE_USER_IPCAM_RECORD_PLAYCONTROL_RESP";

            case 822:
                return "TCI_CMD_LEAVE_SETUP";
            case 824:
                return "TCI_CMD_ENTER_SETUP";
            case 826:
                return "TCI_CMD_SET_MDAREA_STATE";
            case 828:
                return "TCI_CMD_GET_MDAREA_STATE";

            case 896:
                return "IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_REQ";
            case 897:
                return "IOTYPE_USER_IPCAM_FORMATEXTSTORAGE_RESP";

            case 912:
                return "IOTYPE_USER_IPCAM_GET_FLOWINFO_REQ";
            case 913:
                return "IOTYPE_USER_IPCAM_GET_FLOWINFO_RESP";
            case 914:
                return "IOTYPE_USER_IPCAM_CURRENT_FLOWINFO";

            case 928:
                return "IOTYPE_USER_IPCAM_GET_TIMEZONE_REQ";
            case 929:
                return "IOTYPE_USER_IPCAM_GET_TIMEZONE_RESP";
            case 944:
                return "IOTYPE_USER_IPCAM_SET_TIMEZONE_REQ";
            case 945:
                return "IOTYPE_USER_IPCAM_SET_TIMEZONE_RESP";

            case 1024:
                return "IOTYPE_USER_IPCAM_GET_EVENTCONFIG_REQ";
            case 1025:
                return "IOTYPE_USER_IPCAM_GET_EVENTCONFIG_RESP";
            case 1026:
                return "IOTYPE_USER_IPCAM_SET_EVENTCONFIG_REQ";
            case 1027:
                return "IOTYPE_USER_IPCAM_SET_EVENTCONFIG_RESP";

            case 1061:
                return "TCI_CMD_GET_LED_STATUS_RESP";
            case 1062:
                return "TCI_CMD_GET_BATTERY_STATUS_RESP";
            case 1063:
                return "TCI_CMD_GET_BATTERY_STATUS_REQ";
            case 1068:
                return "TCI_CMD_GET_MAX_AWAKE_TIME_REQ";
            case 1069:
                return "TCI_CMD_GET_MAX_AWAKE_TIME_RESP";

            case 4096:
                return "IOTYPE_USER_IPCAM_PTZ_SHORT_COMMAND";
            case 4097:
                return "IOTYPE_USER_IPCAM_PTZ_COMMAND";
            case 4098:
                return "IOTYPE_USER_IPCAM_RECEIVE_FIRST_IFRAME";
            case 8191:
                return "IOTYPE_USER_IPCAM_EVENT_REPORT";

            case 32768:
                return "IOTYPE_USEREX_IPCAM_LISTEVENT_REQ";
            case 32769:
                return "IOTYPE_USEREX_IPCAM_LISTEVENT_RESP";
            case 32770:
                return "IOTYPE_USEREX_IPCAM_CHECK_PASSWORD_REQ";
            case 32771:
                return "IOTYPE_USEREX_IPCAM_CHECK_PASSWORD_RESP";

            case 32784:
                return "IOTYPE_USEREX_IPCAM_DEV_REBOOT_REQ ";
            case 32785:
                return "IOTYPE_USEREX_IPCAM_DEV_REBOOT_RESP";

            case 32786:
                return "IOTYPE_USEREX_IPCAM_GET_DOUBLELIGHT_REQ";
            case 32787:
                return "IOTYPE_USEREX_IPCAM_GET_DOUBLELIGHT_RESP";
            case 32788:
                return "IOTYPE_USEREX_IPCAM_SET_DOUBLELIGHT_REQ";
            case 32789:
                return "IOTYPE_USEREX_IPCAM_SET_DOUBLELIGHT_RESP ";

            case 32790:
                return "IOTYPE_USEREX_IPCAM_GET_DAYNIGHT_REQ ";
            case 32791:
                return "IOTYPE_USEREX_IPCAM_GET_DAYNIGHT_RESP";
            case 32792:
                return " IOTYPE_USEREX_IPCAM_SET_DAYNIGHT_REQ";
            case 32793:
                return " IOTYPE_USEREX_IPCAM_SET_DAYNIGHT_RESP";

            case 32800:
                return " IOTYPE_USEREX_IPCAM_GET_MOTION_TRACKER_REQ";
            case 32801:
                return " IOTYPE_USEREX_IPCAM_GET_MOTION_TRACKER_RESP";
            case 32802:
                return " IOTYPE_USEREX_IPCAM_SET_MOTION_TRACKER_REQ";
            case 32803:
                return " IOTYPE_USEREX_IPCAM_SET_MOTION_TRACKER_RESP";

            case 32804:
                return " IOTYPE_USEREX_IPCAM_GET_FEATURE_REQ";
            case 32805:
                return " IOTYPE_USEREX_IPCAM_GET_FEATURE_RESP";

            case 511:
                return "IOTYPE_USER_IPCAM_START";
            case 512:
                return "IOTYPE_USER_IPCAM_SEND_META_START";
            case 513:
                return "IOTYPE_USER_IPCAM_SEND_META_STOP";

            case 528:
                return "IOTYPE_USER_IPCAM_PUSH_STREAMING_START";
            case 529:
                return "IOTYPE_USER_IPCAM_PUSH_STREAMING_START_RESP";
            case 530:
                return "IOTYPE_USER_IPCAM_PUSH_STREAMING_FINISH";
            case 531:
                return "IOTYPE_USER_IPCAM_PUSH_STREAMING_FINISH_RESP";
            case 532:
                return "IOTYPE_USER_IPCAM_PUSH_STREAMING_CLOSE";

            case 767:
                return "IOTYPE_USER_IPCAM_STOP";
            case 768:
                return "IOTYPE_USER_IPCAM_AUDIOSTART";
            case 769:
                return "IOTYPE_USER_IPCAM_AUDIOSTOP";

            case 800:
                return "IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ";
            case 801:
                return "IOTYPE_USER_IPCAM_SETSTREAMCTRL_RESP";
            case 802:
                return "IOTYPE_USER_IPCAM_GETSTREAMCTRL_REQ";
            case 803:
                return "IOTYPE_USER_IPCAM_GETSTREAMCTRL_RESP";
            case 804:
                return "IOTYPE_USER_IPCAM_SETMOTIONDETECT_REQ";
            case 805:
                return "IOTYPE_USER_IPCAM_SETMOTIONDETECT_RESP";
            case 806:
                return "IOTYPE_USER_IPCAM_GETMOTIONDETECT_REQ";
            case 807:
                return "IOTYPE_USER_IPCAM_GETMOTIONDETECT_RESP";
            case 808:
                return "TCI_CMD_SET_DEFENCE_REQ";
            case 809:
                return "TCI_CMD_SET_DEFENCE_RESP";
            case 810:
            case 811:
                return "TCI_CMD_GET_DEFENCE_REQ";

            case 815:
                return "TCI_CMD_GET_AI_RESP";
            case 816:
                return "IOTYPE_USER_IPCAM_DEVINFO_REQ";
            case 817:
                return "IOTYPE_USER_IPCAM_DEVINFO_RESP";
            case 818:
                return "IOTYPE_USER_IPCAM_SETPASSWORD_REQ";
            case 819:
                return "IOTYPE_USER_IPCAM_SETPASSWORD_RESP";

            case 832:
                return "IOTYPE_USER_IPCAM_LISTWIFIAP_REQ";
            case 833:
                return "IOTYPE_USER_IPCAM_LISTWIFIAP_RESP";
            case 834:
                return "IOTYPE_USER_IPCAM_SETWIFI_REQ";
            case 835:
                return "IOTYPE_USER_IPCAM_SETWIFI_RESP";
            case 836:
                return "IOTYPE_USER_IPCAM_GETWIFI_REQ";
            case 837:
                return "IOTYPE_USER_IPCAM_GETWIFI_RESP";
            case 838:
                return "IOTYPE_USER_IPCAM_SETWIFI_REQ_2";
            case 839:
                return "IOTYPE_USER_IPCAM_GETWIFI_RESP_2";

            case 864:
                return "IOTYPE_USER_IPCAM_SET_ENVIRONMENT_REQ";
            case 865:
                return "IOTYPE_USER_IPCAM_SET_ENVIRONMENT_RESP";
            case 866:
                return "IOTYPE_USER_IPCAM_GET_ENVIRONMENT_REQ";
            case 867:
                return "IOTYPE_USER_IPCAM_GET_ENVIRONMENT_RESP";

            case 880:
                return "IOTYPE_USER_IPCAM_SET_VIDEOMODE_REQ";
            case 881:
                return "IOTYPE_USER_IPCAM_SET_VIDEOMODE_RESP";
            case 882:
                return "IOTYPE_USER_IPCAM_GET_VIDEOMODE_REQ";
            case 883:
                return "IOTYPE_USER_IPCAM_GET_VIDEOMODE_RESP";

        }
        // Types not listed, including 1 and 32820, log with this text instead of a name.
        return "Unknow!";
    }

    /**
     * Default audio format for frames; subclasses may override.
     */
    protected int audioFlag() {
        return AVFrames.AUDIO_8K_16BITS_MONO;
    }

    /**
     * Receives type 795 replies; empty by default, so they go nowhere unless a subclass overrides
     * it.
     */
    protected void playbackControl(int ioCtrlType, byte[] ioCtrlBuf) {

    }
}
