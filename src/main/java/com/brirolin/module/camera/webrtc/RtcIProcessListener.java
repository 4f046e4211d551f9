/*
 * receivedMessage may throw JSONException, so an implementation can read fields directly and leave
 * parse failures to its caller.
 */
package com.brirolin.module.camera.webrtc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives what the persistent connection hands to RtcIProcess: connection events ("connect",
 * "disconnect") and the signaling messages addressed to this listener's key.
 */
public interface RtcIProcessListener {

    void receivedEvent(String event);

    void receivedMessage(JSONObject message) throws JSONException;
}
