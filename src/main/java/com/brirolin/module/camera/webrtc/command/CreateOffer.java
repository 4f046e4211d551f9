/*
 * Does not read the message. The offer is requested with Environment.mediaConstraints and arrives
 * asynchronously at the Peer, which is the observer.
 */
package com.brirolin.module.camera.webrtc.command;

import com.brirolin.module.camera.webrtc.ClientListener;
import com.brirolin.module.camera.webrtc.Environment;
import com.brirolin.module.camera.webrtc.Peer;

import org.json.JSONObject;
import org.webrtc.PeerConnection;

/**
 * Creates the local offer; the peer, as observer, sets it and hands it on as "offer" signaling.
 */
public class CreateOffer implements Command {
    @Override
    public void execute(Peer peer, JSONObject jsonObject, ClientListener clientListener) {
        PeerConnection peerConnection = peer.getPeerConnection();
        // Without a connection nothing happens, and no error reaches clientListener.
        if (peerConnection != null) {
            peerConnection.createOffer(peer, Environment.mediaConstraints);
        }
    }
}
