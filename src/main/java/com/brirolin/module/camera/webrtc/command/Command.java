/*
 * Commands picks the implementation by message type; AddIceCandidate, for one, passes its failures
 * to clientListener instead of throwing.
 */
package com.brirolin.module.camera.webrtc.command;

import com.brirolin.module.camera.webrtc.ClientListener;
import com.brirolin.module.camera.webrtc.Peer;

import org.json.JSONObject;

/**
 * One signaling step applied to a peer.
 */
public interface Command {
    void execute(Peer peer, JSONObject jsonObject, ClientListener clientListener);
}
