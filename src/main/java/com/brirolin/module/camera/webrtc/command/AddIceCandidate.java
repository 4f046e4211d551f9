/*
 * Reads the three fields of a device "candidate" message and adds the resulting candidate to the
 * peer's connection.
 */
package com.brirolin.module.camera.webrtc.command;

import com.brirolin.module.camera.webrtc.ClientListener;
import com.brirolin.module.camera.webrtc.Peer;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;

/**
 * Adds the device's candidate, sent in the form the peer sends its own (sdpMid, sdpMLineIndex,
 * candidate).
 */
public class AddIceCandidate implements Command {
    @Override
    public void execute(Peer peer, JSONObject jsonObject, ClientListener clientListener) {
        try {
            // A missing or mistyped field throws JSONException, which goes to clientListener, and
            // the candidate is not added.
            IceCandidate candidate = new IceCandidate(jsonObject.getString("sdpMid"),
                    jsonObject.getInt("sdpMLineIndex"), jsonObject.getString("candidate"));
            PeerConnection peerConnection = peer.getPeerConnection();
            // With no connection, the candidate is dropped without any report.
            if (peerConnection != null) {
                peerConnection.addIceCandidate(candidate);
            }
        } catch (JSONException e) {
            clientListener.onThrowable(e);
        }
    }
}
