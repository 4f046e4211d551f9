/*
 * Handles a signalling command that carries a remote session description. It reads the "sdp" and
 * "type" fields from the JSON message, builds a WebRTC SessionDescription and applies it to the
 * peer's connection, with the peer itself as the observer of the result. A message that lacks
 * either field is reported to the client listener instead.
 */
package com.brirolin.module.camera.webrtc.command;

import android.util.Log;

import com.brirolin.module.camera.webrtc.ClientListener;
import com.brirolin.module.camera.webrtc.Peer;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public class SetRemoteDescription implements Command {
    @Override
    public void execute(Peer peer, JSONObject jsonObject, ClientListener clientListener) {
        try {
            String sdp = jsonObject.getString("sdp");
            SessionDescription sessionDescription = new SessionDescription(
                    SessionDescription.Type.fromCanonicalForm(jsonObject.getString("type"))
                    , sdp);
            Log.d("_SetRemoveDescription", "WebrtcCameraSetRemoveDescription " + sdp);
            PeerConnection peerConnection = peer.getPeerConnection();
            // If the peer has no connection yet, the description is dropped without any report.
            if (peerConnection != null) {
                peerConnection.setRemoteDescription(peer, sessionDescription);
            }
        } catch (JSONException e) {
            clientListener.onThrowable(e);
        }
    }
}
