/*
 * Wraps one WebRTC PeerConnection for the session named by id, and acts as both its SDP observer
 * and its connection observer. Once setPeerConnection runs, six data channels with ids 0 to 5 are
 * created and kept in channels. Channel 0 carries commands: incoming bytes go to
 * WebrtcSDK.revCmdData, outgoing bytes go through sendCmd, and its OPEN state fires
 * onCmdConnected. Channel 5 carries outgoing audio, and incoming messages on every channel other
 * than 0 go to WebrtcSDK.revAVFrame. Local descriptions and gathered candidates become JSON handed
 * to the listener for signalling, ICE states map to listener callbacks, and observer events build
 * up in connectionDetail.
 */
package com.brirolin.module.camera.webrtc;

import android.util.SparseArray;

import com.brirolin.base.toolkit.StringUtils;
import com.brirolin.module.camera.webrtc.utils.IceCandidateParser;
import com.tg.appcommon.android.TGLog;

import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CandidatePairChangeEvent;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.IceCandidateErrorEvent;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

public class Peer implements SdpObserver, PeerConnection.Observer {

    /**
     * PeerListener
     */
    private final PeerListener listener;
    /**
     * Null until setPeerConnection; createChannel and onCreateSuccess dereference it, so
     * setPeerConnection must be called before any negotiation or channel use.
     */
    private PeerConnection peerConnection;
    public final String id;
    /**
     * Keyed by channel id 0 to 5. dataChannelClose removes entries, so after closing, a lookup
     * returns null and isConnected, sendCmd and sendAudio treat the channel as absent.
     */
    private final SparseArray<DataChannel> channels = new SparseArray<>();

    /**
     * Filled by onSelectedCandidatePairChanged from the pair WebRTC selects, and exposed through
     * getLocal and getRemote.
     */
    private IceCandidateParser localCandidates = new IceCandidateParser();
    private IceCandidateParser remoteCandidates = new IceCandidateParser();
    /**
     * Running text of observer events written by logEvent; onCreateSuccess empties it, so it
     * describes only the latest negotiation.
     */
    private StringBuilder connectionDetail = new StringBuilder();

    public Peer(String id, PeerListener listener) {
        this.id = id;
        this.listener = listener;
    }

    /**
     * The channel is labelled with its cid and observed through TGDataChannel. Only an OPEN state
     * on channel 0 reaches the listener; state changes on the other channels are just logged.
     */
    private void createChannel(int cid) {
        DataChannel dataChannel = new TGDataChannel(cid, peerConnection, new TGDataChannel.DataChannelListener() {
            @Override
            public void onChannelState(int cid, DataChannel.State state) {
                TGLog.i("WebrtcCamera_Peer", cid + " onStateChange " + state);
                if (cid == 0 && state == DataChannel.State.OPEN) {
                    listener.onCmdConnected();
                }
            }

            @Override
            public void onChannelMessage(int cid, byte[] data) {
                // Channel 0 is the command stream; every other id is forwarded with its cid so the
                // receiver can tell the media channels apart.
                if (cid == 0) {
                    WebrtcSDK.revCmdData(data);
                } else {
                    WebrtcSDK.revAVFrame(cid, data);
                }
            }
        }).Channel();

        channels.put(cid, dataChannel);
    }

    /**
     * Closes the same six ids that setPeerConnection creates; an id with no entry is only logged.
     */
    public void closeChannel() {
        TGLog.i("WebrtcCamera_Peer", "closeChannel ");
        dataChannelClose(0);
        dataChannelClose(1);
        dataChannelClose(2);
        dataChannelClose(3);
        dataChannelClose(4);
        dataChannelClose(5);
    }

    void dataChannelClose(int cid) {
        DataChannel dataChannel = channels.get(cid);
        if (dataChannel != null) {
            // Errors from unregistering or closing are swallowed so the entry is still removed and
            // closeChannel goes on to the remaining ids.
            try {
                dataChannel.unregisterObserver();
                dataChannel.close();
            } catch (Exception e) {
            }
            channels.remove(cid);

        } else {
            TGLog.i("WebrtcCamera_Peer", "dataChannelClose() dataChannel is null");
        }
    }

    public IceCandidateParser getLocal() {
        return localCandidates;
    }

    public PeerConnection getPeerConnection() {
        return peerConnection;
    }

    public String getPeerConnectionDetail() {
        return connectionDetail.toString();
    }

    public IceCandidateParser getRemote() {
        return remoteCandidates;
    }

    /**
     * True only when the connection state is CONNECTED and command channel 0 is OPEN. It is false
     * before setPeerConnection and after closeChannel has removed channel 0.
     */
    public boolean isConnected() {
        boolean ok = false;
        DataChannel dataChannel = channels.get(0);
        if (peerConnection != null) {

            if (dataChannel != null) {
                boolean conn = peerConnection.connectionState() == PeerConnection.PeerConnectionState.CONNECTED;
                boolean dataOpen = dataChannel.state() == DataChannel.State.OPEN;
                ok = conn && dataOpen;
            }
        }

        return ok;
    }

    @Override
    public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
        PeerConnection.Observer.super.onConnectionChange(newState);

        logEvent("onConnectionChange", newState.name());
    }

    @Override
    public void onCreateFailure(String error) {
        logEvent("onCreateFailure", error);
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        try {
            // reset
            if (connectionDetail.length() > 0) {
                // Drops events logged during the previous negotiation before this offer or answer
                // is applied.
                connectionDetail.delete(0, connectionDetail.length());
            }

            // Peer is passed again as the SdpObserver, so the outcome arrives in onSetSuccess or
            // onSetFailure.
            peerConnection.setLocalDescription(Peer.this, sessionDescription);
            TGLog.i("WebrtcCamera_Peer", "onCreateSuccess setLocalDescription");
            JSONObject msg = new JSONObject();
            msg.put("type", sessionDescription.type.canonicalForm());
            msg.put("sdp", sessionDescription.description);

            // The canonical type string, such as "offer" or "answer", doubles as the message type
            // for routing; the JSON holds "type" and "sdp".
            listener.onMessage(id, sessionDescription.type.canonicalForm(), msg);
        } catch (JSONException e) {
            listener.onThrowable(e);
        }
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        logEvent("onDataChannel", dataChannel.toString());
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        try {
            // Candidates that StringUtils flags as IPv6 or TCP return early and are never
            // signalled to the remote side.
            if (StringUtils.isIPV6Format(iceCandidate.sdp)) {
                return;
            }

            if (StringUtils.isTCP(iceCandidate.sdp)) {
                return;
            }

            TGLog.i("WebrtcCamera_Peer", "onIceCandidate " + iceCandidate.toString());
            JSONObject msg = new JSONObject();
            msg.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
            msg.put("sdpMid", iceCandidate.sdpMid);
            msg.put("candidate", iceCandidate.sdp);
            // The JSON carries sdpMLineIndex, sdpMid and the candidate line, tagged with this
            // peer's id.
            listener.onMessage(id, "candidate", msg);
        } catch (JSONException e) {
            listener.onThrowable(e);
        }
    }

    @Override
    public void onIceCandidateError(IceCandidateErrorEvent event) {
        PeerConnection.Observer.super.onIceCandidateError(event);
        String msg = String.format(" address:%s, port:%d, url:%s, errorCode:%d, errorText:%s",
                event.address, event.port, event.url, event.errorCode, event.errorText);
        logEvent("onIceCandidateError", msg);
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        TGLog.i("WebrtcCamera_Peer", "onIceCandidatesRemoved " + iceCandidates.toString());
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        TGLog.i("WebrtcCamera_Peer", "onIceConnectionChange " + iceConnectionState);

        logEvent("onIceConnectionChange", iceConnectionState.toString());

        // CONNECTED and CLOSED report the peer id. DISCONNECTED and FAILED both call
        // onIceDisconnected with no id. Every other state is only logged.
        if (iceConnectionState == PeerConnection.IceConnectionState.CONNECTED) {
            listener.onIceConnected(id);
        } else if (iceConnectionState == PeerConnection.IceConnectionState.DISCONNECTED) {
            listener.onIceDisconnected();
        } else if (iceConnectionState == PeerConnection.IceConnectionState.CLOSED) {
            listener.onIceClosed(id);
        } else if (iceConnectionState == PeerConnection.IceConnectionState.FAILED) {
            listener.onIceDisconnected();
        }

    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
        logEvent("onIceConnectionReceivingChange", String.valueOf(receiving));
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        logEvent("onIceGatheringChange", iceGatheringState.toString());
    }

    @Override
    public void onRenegotiationNeeded() {
        logEvent("onRenegotiationNeeded", "");
    }

    @Override
    public void onSelectedCandidatePairChanged(CandidatePairChangeEvent event) {
        TGLog.i("WebrtcCamera_Peer", "onSelectedCandidatePairChanged ");
        // Each change feeds the newly chosen local and remote candidates, in string form, to their
        // parsers.
        localCandidates.parser(event.local.toString());
        remoteCandidates.parser(event.remote.toString());
    }

    @Override
    public void onSetFailure(String error) {
        logEvent("onSetFailure", error);
    }

    @Override
    public void onSetSuccess() {
        TGLog.i("WebrtcCamera_Peer", "onSetSuccess");
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        logEvent("onSignalingChange", signalingState.toString());
    }

    @Override
    public void onStandardizedIceConnectionChange(
            PeerConnection.IceConnectionState newState) {
        TGLog.i("WebrtcCamera_Peer", "onStandardizedIceConnectionChange ");
        PeerConnection.Observer.super.onStandardizedIceConnectionChange(newState);
    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
    }


    /**
     * Sends on channel 5 as a binary buffer. It returns 0 when sent, -1 when there is no channel
     * (before setPeerConnection or after closing), and -3 when the channel is not OPEN or send
     * returns false.
     */
    public int sendAudio(byte[] data) {
        DataChannel dataChannel = channels.get(5);
        if (dataChannel != null) {
            DataChannel.State state = dataChannel.state();
            if (state != DataChannel.State.OPEN) {
                return -3;
            }
            // ByteBuffer.wrap shares the caller's array rather than copying it, so the caller must
            // not change data while the send is under way.
            ByteBuffer buffer = ByteBuffer.wrap(data);

            boolean sent = dataChannel.send(new DataChannel.Buffer(buffer, true));

            return sent ? 0 : -3;

        } else {
            return -1;
        }

    }

    /**
     * Same codes as sendAudio, but on command channel 0: 0 sent, -1 no channel, -3 not OPEN or
     * send refused.
     */
    public int sendCmd(byte[] data) {
        DataChannel dataChannel = channels.get(0);
        if (dataChannel != null) {

            DataChannel.State state = dataChannel.state();
            if (state != DataChannel.State.OPEN) {
                return -3;
            }
            ByteBuffer buffer = ByteBuffer.wrap(data);
            boolean sent = dataChannel.send(new DataChannel.Buffer(buffer, true));
            return sent ? 0 : -3;

        } else {
            return -1;
        }
    }

    /**
     * Stores the connection and creates channels 0 to 5 on it right away. Their OPEN states arrive
     * later through the TGDataChannel listener.
     */
    public void setPeerConnection(PeerConnection peerConnection) {
        TGLog.i("WebrtcCamera_Peer", "setPeerConnection ");
        this.peerConnection = peerConnection;

        createChannel(0);
        createChannel(1);
        createChannel(2);
        createChannel(3);
        createChannel(4);
        createChannel(5);
    }

    /**
     * The formatted " event: msg " text is both appended to connectionDetail and logged, so
     * getPeerConnectionDetail returns the same sequence seen in the log.
     */
    private void logEvent(String event, String msg) {
        String text = String.format(" %s: %s ", event, msg);
        connectionDetail.append(text);
        TGLog.i("WebrtcCamera_Peer", "" + text);
    }
}
