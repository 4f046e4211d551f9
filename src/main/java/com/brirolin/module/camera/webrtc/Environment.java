/*
 * The static block fills the constraints once, at class load, before any CreateOffer can read
 * them.
 */
package com.brirolin.module.camera.webrtc;

import org.webrtc.MediaConstraints;

/**
 * Settings shared by every peer connection. Media travels on data channels, so the offer asks for
 * no audio or video track.
 */
public class Environment {

    /**
     * The list is public and mutable, so any later addition changes every offer made with it.
     */
    public static final MediaConstraints mediaConstraints = new MediaConstraints();

    static {
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "false"));
        mediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"));
    }
}
