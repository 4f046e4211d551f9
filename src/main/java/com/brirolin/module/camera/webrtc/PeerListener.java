/*
 * A Peer reports on this listener: its command channel coming up, ICE connecting, dropping and
 * closing, its own signaling, and failures.
 */
package com.brirolin.module.camera.webrtc;

import org.json.JSONObject;

/**
 * Events of one Peer: its command channel, its ICE state and the signaling it produces.
 */
public interface PeerListener {

    void onThrowable(Throwable throwable);

    void onCmdConnected();

    void onIceConnected(String id);

    void onIceDisconnected();

    /**
     * Local signaling of the peer: type "offer" or "candidate".
     */
    void onMessage(String id, String type, JSONObject jsonObject);

    void onIceClosed(String id);
}
