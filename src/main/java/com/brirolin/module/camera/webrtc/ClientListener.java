/*
 * AddIceCandidate reports unreadable signaling through onThrowable instead of throwing.
 */
package com.brirolin.module.camera.webrtc;

/**
 * Told by the signaling commands what happened to a call.
 */
public interface ClientListener {

    void onCall(String tgId);

    void onRemovePeer(String offerId);

    void onInitializingCall(String initSdp);

    void onThrowable(Throwable throwable);
}
