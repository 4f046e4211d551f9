/*
 * Connects to a camera over WebRTC while reusing the P2P camera base class for command threads and
 * session bookkeeping. startConnect clears the WebrtcSDK queues, creates a new offer id and a Peer
 * through dispatchCommand("init"), then blocks on WebrtcSDK's status queue, which the peer
 * listener, the offer timeout and received answers feed. Local offers and candidates are wrapped
 * with from/to fields and handed to RtcIProcess on the UI thread. Incoming signaling arrives in
 * receivedMessage, is filtered by offerId and dispatched to the matching Command. Command bytes
 * and media frames are read back from the static WebrtcSDK queues, which the connect and close
 * paths clear.
 */
package com.brirolin.module.camera.webrtc;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.brirolin.base.toolkit.DateUtil;
import com.brirolin.base.toolkit.StringUtils;
import com.brirolin.base.toolkit.TGThreadPool;
import com.brirolin.module.camera.webrtc.command.Command;
import com.brirolin.module.camera.webrtc.command.Commands;
import com.tg.app.camera.IOCtrlMsg;
import com.tg.app.camera.P2pCamera;
import com.tg.app.util.BizLogWrapper;
import com.tg.appcommon.android.Packet;
import com.tg.appcommon.android.TGLog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

public class WebrtcCamera extends P2pCamera implements ClientListener, RtcIProcessListener {

    public static final String TAG = "WebrtcCamera";
    /**
     * Pushed when an answer arrives; startConnect then waits a second time for the channel status
     * that follows it.
     */
    public static final int RTC_SUCCESSFUL = 17;

    private long connectStartTime;
    private final Commands commands;
    private boolean hasConnected = false;
    private final LinkedList<PeerConnection.IceServer> iceServers = new LinkedList<>();
    /**
     * Identifies the current session: it keys peers, is stamped on every outgoing message, and
     * incoming messages or ICE closes carrying another id are ignored.
     */
    public String offerId;
    private final PeerConnectionFactory peerConnectionFactory;
    /**
     * Only the entry for the current offerId is used by getCurrentPeer; the other entries are
     * closed by clearOldIceConnects.
     */
    private final ConcurrentHashMap<String, Peer> peers = new ConcurrentHashMap<>();
    private final int statusCreateOffer = 16;
    private final int statusSuccess = RTC_SUCCESSFUL;
    /**
     * Bound to the constructing thread's Looper; it carries only the 3 s create-offer timeout,
     * which dispatchCommand("offer") cancels by removing all callbacks.
     */
    private Handler handler = new Handler();
    /**
     * Set by a "disconnect" event after a successful connect; a later "connect" event reconnects
     * only while it is set, and a successful startConnect clears it.
     */
    private boolean pendingReconnect = false;
    private final PeerListener peerListener;
    private String userId;

    public WebrtcCamera(String userID, String tgId, String username, String password,
                        String iceServersStr) {
        super(tgId, "", username, password);
        userId = userID;
        parseIceServers(iceServersStr);
        commands = new Commands();
        peerConnectionFactory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        // Shared by every Peer that dispatchCommand creates, so all peers report through this one
        // object.
        peerListener = new PeerListener() {
            @Override
            public void onThrowable(Throwable throwable) {
                WebrtcCamera.this.onThrowable(throwable);
            }

            @Override
            public void onCmdConnected() {
                TGLog.i(TAG, "onCmdConnected");
                WebrtcSDK.updateStatus(2);
                // Reruns the connected setup only from CONNECT_FAILED, which startConnect sets on
                // failure, or DISCONNECTED, which disconnectInternal sets. Otherwise startConnect
                // handles the status 2 itself.
                if (connectionState == CONNECTION_STATE_CONNECT_FAILED
                        || connectionState == CONNECTION_STATE_DISCONNECTED) {
                    onConnectedState();
                }
            }

            @Override
            public void onIceConnected(String id) {
                Log.d(TAG, "onIceConnected ");
            }

            @Override
            public void onIceDisconnected() {
                // Reports the session-closed-timeout state one second later, on the UI thread.
                TGThreadPool.executeOnUiThreadDelayed(() -> {
                    connectionState = CONNECTION_STATE_SESSION_CLOSED_TIMEOUT;
                    receiveUpdateConnectStates(connectionState);
                }, 1000);
            }

            @Override
            public void onMessage(String id, String type, JSONObject jsonObject) {
                TGLog.i(TAG, "PeerListener onMessage peerId :" + id +
                        " type:" + type + " " + jsonObject.toString());
                // Dispatch runs first because sendSignaling then rewrites the same object,
                // replacing "sdp" with a base64 "offer" field and adding type and id.
                dispatchCommand(type, jsonObject);
                sendSignaling(type, jsonObject);
            }

            @Override
            public void onIceClosed(String offerId) {
                TGLog.i(TAG, "onIceClosed ");
                handleIceClosed(offerId);
            }
        };
    }

    /**
     * Closes each peer with remove=false and drops it through the iterator, so the map is never
     * changed outside the iterator and the WebrtcSDK queues are left alone.
     */
    private void clearOldIceConnects() {
        TGLog.trace("clearOldIceConnect");
        Iterator<Map.Entry<String, Peer>> iterator = peers.entrySet().iterator();
        while (iterator.hasNext()) {
            String offerId = iterator.next().getKey();
            TGLog.i(TAG, "peerId " + offerId);
            closePeer(offerId, false);
            iterator.remove();
        }
    }

    private void sendSignaling(String signaling, JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }
        try {
            JSONObject message = new JSONObject();
            message.put("from", userId);
            message.put("to", uid);
            // An offer is sent as type "call", with its SDP base64-encoded without line breaks
            // under "offer" and DTLS switched off.
            if (TextUtils.equals(signaling, "offer")) {
                jsonObject.put("type", "call");
                String sdp = jsonObject.optString("sdp");
                sdp = Base64.encodeToString(sdp.getBytes(), Base64.NO_WRAP);
                jsonObject.remove("sdp");
                jsonObject.put("offer", sdp);
                jsonObject.put("id", offerId);
                jsonObject.put("use_dtls", 0);
                Log.i(TAG, jsonObject.toString());
                message.put("type", "webrtc");
                message.put("message", jsonObject);
                sendToRtcProcess(message.toString());
                uploadSignalLog("offer", userId, uid);
                return;
            } else if (TextUtils.equals(signaling, "candidate")) {
                String candidateStr = jsonObject.toString();
                // IPv6 candidates are never sent; for a device whose type contains "sim", only
                // relay candidates are sent.
                if (StringUtils.isIPV6Format(candidateStr)) {
                    return;
                }
                if (!StringUtils.isRelay(candidateStr) && isSimDevice()) {
                    return;
                }
                message.put("type", "webrtc");
                jsonObject.put("type", signaling);
                jsonObject.put("id", offerId);
                message.put("message", jsonObject);
                sendToRtcProcess(message.toString());
                uploadSignalLog("app_" + signaling, userId, uid);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes from an older offer are ignored. The peer is removed only if a session was up, which
     * also clears the SDK queues; after that, any peers left are closed as well.
     */
    private void handleIceClosed(String offerId) {
        if (!TextUtils.equals(this.offerId, offerId)) {
            return;
        }
        quitThread(true);
        if (this.sessionID > 0) {
            removePeer(this.offerId);
        }
        this.sessionID = -1;
        clearOldIceConnects();
        WebrtcSDK.clear();
    }

    private boolean isSimDevice() {
        if (TextUtils.isEmpty(getDevice_type())) {
            return false;
        }
        return getDevice_type().toLowerCase().contains("sim");
    }

    private void sendToRtcProcess(String signaling) {
        // All RtcIProcess calls in this class are made on the UI thread.
        TGThreadPool.executeOnUiThread(() -> RtcIProcess.getInstance().sendMessage(signaling));
    }

    /**
     * Pushes 16, which is neither 2 nor 17, so a startConnect still waiting on its first poll ends
     * at once as a failure instead of waiting out the full 8 s.
     */
    private void onCreateOfferTimeout() {
        WebrtcSDK.updateStatus(statusCreateOffer);
    }

    public static void initSDK(Context context) {
        PeerConnectionFactory.InitializationOptions initializationOptions =
                PeerConnectionFactory.InitializationOptions.builder(context)
                        .createInitializationOptions();
        PeerConnectionFactory.initialize(initializationOptions);
    }

    @Override
    protected void disconnectInternal() {
        // The state is set first so that a later onCmdConnected sees DISCONNECTED and reruns the
        // connected setup.
        connectionState = CONNECTION_STATE_DISCONNECTED;
        super.disconnectInternal();
    }

    /**
     * Setting offerId to null makes getCurrentPeer, dispatchCommand and receivedMessage ignore
     * anything from the old session.
     */
    private void closeRtcSession() {
        sessionID = -1;
        TGLog.trace("sessionRtcClose");
        clearOldIceConnects();
        offerId = null;
        TGLog.i(TAG, "removeRtcIProcessListener " + uid);
        TGThreadPool.executeOnUiThread(
                () -> RtcIProcess.getInstance().removeRtcIProcessListener(uid));
    }

    /**
     * Quits the thread if the current peer is still connected, registers for signaling, then picks
     * a fresh 12-character offer id. It arms the 3 s offer timeout and dispatches "init", which
     * creates the Peer for that id.
     */
    void initPeerConnection() {
        TGLog.i(TAG, "initPeerConnection " + Thread.currentThread().getName());
        if (isPeerConnected()) {
            connectionState = CONNECTION_STATE_DISCONNECTED;
            quitThread(true);
        }
        TGThreadPool.executeOnUiThread(() -> RtcIProcess.getInstance().addRtcIProcessListener(uid, this));
        offerId = StringUtils.getRandomStr(12);
        handler.postDelayed(this::onCreateOfferTimeout, 3000L);
        dispatchCommand("init", null);
    }


    @Override
    public void onCall(String tgId) {

    }

    @Override
    public void onRemovePeer(String offerId) {
        // Acts on the current offer id held by this camera.
        disconnectAndRemove(this.offerId);
    }

    @Override
    public void onInitializingCall(String initSdp) {

    }

    @Override
    public void onThrowable(Throwable throwable) {

    }

    /**
     * Every connection uses the ICE servers parsed in the constructor and the shared media
     * constraints.
     */
    public PeerConnection peerConnection(PeerConnection.Observer observer) {
        return peerConnectionFactory.createPeerConnection(iceServers,
                Environment.mediaConstraints, observer);
    }

    @Override
    protected byte[] readP2PData(byte channel, int timeout) {
        byte[] bytes;
        // Channel 0 is the command queue. The caller's timeout is replaced by fixed waits: 2000 ms
        // for commands and 1000 ms for frames.
        if (channel == 0)
            bytes = WebrtcSDK.readCmd(2000);
        else
            bytes = WebrtcSDK.readFrameData(channel, 1000);
        // Any data refreshes the session timeout; a null read lets the base class check whether
        // the session has timed out.
        if (bytes != null) {
            this.sessionTimeOutFixed();
        } else {
            checkP2pSessionTimeOut();
        }
        return bytes;
    }

    @Override
    public void receivedEvent(String event) {
        TGLog.i(TAG, "receivedEvent " + event);
        // Both events are ignored until one connect has succeeded.
        switch (event) {
            case "disconnect":
                TGLog.i(TAG, "receivedEvent hasConnected " + hasConnected);
                if (!hasConnected) {
                    return;
                }
                TGLog.i(TAG, "receivedEvent disconnect ");
                this.pendingReconnect = true;
                // Marks that a reconnect is owed, then tears down the current offer as if its ICE
                // had closed.
                handleIceClosed(offerId);
                break;
            case "connect":
                if (!hasConnected) {
                    return;
                }
                // Reconnects only when no peer is connected and an earlier disconnect left
                // pendingReconnect set.
                if (isPeerConnected()) {
                    return;
                }
                if (!pendingReconnect) {
                    return;
                }
                connect();
                break;
            default:
                break;
        }
    }

    @Override
    public void receivedMessage(JSONObject jsonObject) throws JSONException {
        Log.i(TAG, jsonObject.toString());
        String target = jsonObject.optString("to");
        String from = jsonObject.optString("from");
        String msg = jsonObject.optString("message");
        JSONObject msgObj = new JSONObject(msg);
        String type = msgObj.optString("type");
        String id = msgObj.optString("id");
        // The payload is a JSON string nested under "message". A message without a type, or one
        // for another offer, is dropped. After closeRtcSession, for example, offerId is null while
        // the optString id is at least "", so nothing matches.
        if (TextUtils.isEmpty(type) || !TextUtils.equals(id, offerId)) {
            return;
        }
        if (TextUtils.equals(type, "answer")) {
            String sdp = msgObj.optString("sdp");
            // The answer SDP arrives base64-encoded and is decoded back into msgObj before
            // dispatch.
            msgObj.put("sdp", new String(Base64.decode(sdp, Base64.NO_WRAP)));
            WebrtcSDK.updateStatus(statusSuccess);
            uploadSignalLog(type, from, target);
        } else if (TextUtils.equals(type, "candidate")) {
            // A candidate's "sdp" field holds the whole candidate JSON in base64, so the decoded
            // text replaces msgObj.
            String candidate = msgObj.optString("sdp");
            candidate = new String(Base64.decode(candidate, Base64.NO_WRAP));
            msgObj = new JSONObject(candidate);
            uploadSignalLog("device_" + type, from, target);
        }
        TGLog.i(TAG, "playload》》： " + msgObj.toString());
        dispatchCommand(type, msgObj);
    }

    @Override
    protected int recvIOCtrlFromDeviceHandle() {
        // Layout: a 4-byte little-endian session id, a 4-byte little-endian payload size, then the
        // payload. For example, 12 payload bytes make a 20-byte packet. Packets shorter than 8
        // bytes, with a non-positive size or with any other total length, are dropped. A packet
        // read after the thread flag is cleared is also discarded.
        byte[] ctrlPack = WebrtcSDK.readCmd(2000);
        if (this.isRunningRecvIOCtrlThread) {
            if (ctrlPack != null) {
                if (ctrlPack.length < 8) return 0;
                int sID = Packet.byteArrayToInt_Little(ctrlPack, 0);
                int ioCtrlDataSize = Packet.byteArrayToInt_Little(ctrlPack, 4);
                if (ioCtrlDataSize <= 0) return 0;
                if (ctrlPack.length == (ioCtrlDataSize + 8)) {
                    byte[] ioCtrlData = new byte[ioCtrlDataSize];
                    System.arraycopy(ctrlPack, 8, ioCtrlData, 0, ioCtrlDataSize);
                    recvIOCtrlFromDeviceContentHandle(sID, ioCtrlData);
                }
            }
        }
        return 0;
    }

    @Override
    protected int sendIOCtrl(IOCtrlMsg ioCtrlMsg) {
        Peer peer = getCurrentPeer();
        // Returns 0 when there is no current peer.
        return peer != null ? WebrtcSDK.sendCmd(peer, sendIOCtrlPacket(ioCtrlMsg)) : 0;
    }

    @Override
    protected void sessionClose() {
        closeRtcSession();
    }

    @Override
    protected void sessionForceClose() {
        closeRtcSession();
    }

    @Override
    protected void startConnect() {
        WebrtcSDK.clear();
        connectStartTime = System.currentTimeMillis();
        initPeerConnection();
        TGLog.i(TAG, "startConnect>> " + connectionState);
        // Waits up to 8 s for a first status. If it is 17 (answer received), it waits up to 6 s
        // more for the next one. Only a final 2 counts as success: 17 then 2 succeeds, a 2
        // arriving first succeeds at once, and a timeout (-1) or 16 fails.
        int rtcStatus = WebrtcSDK.getRtcStatus(8000);
        if (rtcStatus == statusSuccess) {
            rtcStatus = WebrtcSDK.getRtcStatus(6000);
            TGLog.i(TAG, "startConnect>> waiting  create offer " + connectionState);
        }
        Peer peer = getCurrentPeer();
        HashMap<String, String> detail = new HashMap<>();
        detail.put("offer_id", offerId);
        detail.put("user_id", userId);
        detail.put("p2pType", "webrtc");
        if (peer != null) {
            mode = peer.getLocal().getCandidateType();
            myWanIP = peer.getLocal().getConnectionAddress();
            remoteIp = peer.getRemote().getConnectionAddress();
        }
        // status 2 is reported once the command channel is connected
        if (rtcStatus != 2) {
            // Reports the failed state and then the downgrade request, in that order.
            sessionID = -1;
            if (peer != null) {
                detail.put("connect_detail", peer.getPeerConnectionDetail());
            }
            uploadP2pFailed("p2p_connect", detail);
            TGLog.i(TAG, "CONNECTION_STATE_CONNECT_FAILED>>");
            connectionState = CONNECTION_STATE_CONNECT_FAILED;
            receiveUpdateConnectStates(connectionState);
            receiveUpdateConnectStates(CONNECTION_STATE_REQUIRE_DOWNGRADE);
        } else {
            // A positive sessionID lets handleIceClosed remove the peer later; hasConnected
            // enables reconnects driven by events.
            sessionID = 1;
            uploadP2pConnected(detail);
            onConnectedState();
            hasConnected = true;
            pendingReconnect = false;
        }
    }

    @Override
    public void startSpeaking() {
        // Outgoing audio uses channel 5.
        this.chIndexForSendAudio = 5;
        super.startSpeaking();
        TGLog.i(TAG, "Speaking start");
    }

    private Peer getCurrentPeer() {
        // Empty after closeRtcSession, and before initPeerConnection for a new connect.
        if (TextUtils.isEmpty(offerId)) {
            return null;
        }
        return peers.get(offerId);
    }

    @Override
    protected void sendAudioData(byte[] bytes, int len) {
        int[] outLenArr = new int[1];
        if (outLenArr[0] >= 262144) {
            return;
        }

        // The audio is packed and sent over the current peer; it is dropped without notice when
        // there is none.
        byte[] frameDatas = audioPacketG711aFrame(bytes, len);
        Peer peer = getCurrentPeer();
        if (peer != null) {
            WebrtcSDK.sendAudio(peer, frameDatas);
        }
    }

    private void removePeer(String offerId) {
        closePeer(offerId, true);
    }

    private void parseIceServers(String iceServersStr) {
        try {
            // Expects an array of objects with is_turn, ip, port, user and pass. For example,
            // is_turn 1, ip h and port 3478 give "turn:h:3478"; any other is_turn value gives
            // "stun:". A missing key throws, which ends the loop but keeps the servers already
            // added.
            JSONArray jsonArray = new JSONArray(iceServersStr);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject server = jsonArray.getJSONObject(i);
                if (server == null) {
                    continue;
                }
                int isTurn = server.getInt("is_turn");
                String port = server.getString("port");
                String ip = server.getString("ip");
                String user = server.getString("user");
                String pass = server.getString("pass");
                if (TextUtils.isEmpty(port) || TextUtils.isEmpty(ip)) {
                    continue;
                }
                String host = isTurn == 1 ? "turn" : "stun";
                String url = String.format("%s:%s:%s", host, ip, port);
                TGLog.d(TAG, url + " use:" + user);
                iceServers.add(new PeerConnection.IceServer(url, user, pass));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private boolean isPeerConnected() {
        Peer peer = getCurrentPeer();
        if (peer != null) {
            return peer.isConnected();
        }
        return false;
    }

    /**
     * Creates the Peer for the current offer on first use, with the peer as its own connection
     * observer. It then runs the Command for the type; an unknown type only creates the peer. A
     * produced offer cancels the pending create-offer timeout.
     */
    private void dispatchCommand(String type, JSONObject jsonObject) {
        if (TextUtils.isEmpty(offerId)) {
            return;
        }
        Peer peer = peers.get(offerId);
        if (peer == null) {
            peer = new Peer(offerId, peerListener);
            peer.setPeerConnection(peerConnection(peer));
            peers.put(offerId, peer);
        }
        Command command = commands.get(type);
        if (command != null) {
            command.execute(peer, jsonObject, this);
        }
        if (TextUtils.equals("offer", type)) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Starts the IO control thread only if it is not running, sends the password, then refreshes
     * the candidate type and both addresses from the current peer.
     */
    private void onConnectedState() {
        TGLog.i(TAG, "CONNECTION_STATE_CONNECTED>>");
        if (!this.isRunningRecvIOCtrlThread) {
            this.createIOCtrlThread();
        }
        this.sendPwd();
        Peer peer = getCurrentPeer();
        if (peer != null) {
            mode = peer.getLocal().getCandidateType();
            myWanIP = peer.getLocal().getConnectionAddress();
            remoteIp = peer.getRemote().getConnectionAddress();
        }
    }

    private void closePeerConnection(PeerConnection peerConnection) {
        try {
            TGLog.i(TAG, peerConnection.toString() + " peerConnection close "
                    + Thread.currentThread().getName());
            peerConnection.close();

        } catch (Exception e) {
            TGLog.i(TAG, "peerConnection close Exception");
        }
    }

    private void uploadSignalLog(String type, String from, String target) {
        BizLogWrapper.uploadLogN("p2p_connect", String.format("type:%s,to:%s,time:%s " +
                        "from:%s,id:%s", type, target, DateUtil.getCurrentTime(),
                from, offerId));
    }

    /**
     * Closes the data channel first. On the "thread_p2p_connect" thread the PeerConnection is
     * closed inline; otherwise the close is handed to executorService. With remove set, the map
     * entry is dropped and the SDK queues are cleared even when no peer was found.
     */
    private void closePeer(String id, boolean remove) {
        Peer peer = peers.get(id);
        if (peer != null) {
            String threadName = Thread.currentThread().getName();
            TGLog.i(TAG, "%s peerConnection close %s", id, threadName);
            PeerConnection peerConnection = peer.getPeerConnection();
            peer.closeChannel();
            if (peerConnection != null) {
                if (TextUtils.equals("thread_p2p_connect", threadName)) {
                    closePeerConnection(peerConnection);
                } else {
                    executorService.execute(() -> closePeerConnection(peerConnection));
                }
            }
            if (remove) {
                peers.remove(id);
            }
        }
        if (remove) {
            WebrtcSDK.clear();
        }
    }

    private void disconnectAndRemove(String offerId) {
        // The state is reported before the disconnect and peer removal run.
        connectionState = CONNECTION_STATE_DISCONNECTED;
        receiveUpdateConnectStates(connectionState);
        disconnectInternal();
        removePeer(offerId);
    }

    @Override
    protected String getTag() {
        return TAG;
    }
}
