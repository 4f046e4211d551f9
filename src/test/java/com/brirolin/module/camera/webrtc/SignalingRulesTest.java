/*
 * Checks the parts of WebRTC signalling that need no native code: which message types the command
 * table maps to handlers, and how an ICE candidate line is split into type and address.
 */
package com.brirolin.module.camera.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brirolin.module.camera.webrtc.command.AddIceCandidate;
import com.brirolin.module.camera.webrtc.command.Commands;
import com.brirolin.module.camera.webrtc.command.CreateOffer;
import com.brirolin.module.camera.webrtc.command.SetRemoteDescription;
import com.brirolin.module.camera.webrtc.utils.IceCandidateParser;

import org.junit.Test;

/**
 * The WebRTC signalling rules that run without the native library.
 */
public class SignalingRulesTest {

    @Test
    public void commandsStartWithAnOfferAndApplyTheDevicesAnswerAndCandidatesOnly() {
        Commands commands = new Commands();
        // Only init, answer and candidate have handlers; an offer message yields null, because the
        // app makes the offer and never applies one.
        assertTrue(commands.get("init") instanceof CreateOffer);
        assertTrue(commands.get("answer") instanceof SetRemoteDescription);
        assertTrue(commands.get("candidate") instanceof AddIceCandidate);
        assertNull(commands.get("offer"));
    }

    @Test
    public void candidateTextGivesItsTypeAndAddress() {
        IceCandidateParser parser = new IceCandidateParser();
        // The line carries a "0:0:" prefix and a trailing ":stun:…:WIFI" suffix around the SDP
        // candidate, and the type after "typ" and the address before the port must still be found.
        parser.parser("0:0:candidate:842163049 1 udp 1677729535 198.51.100.7 50000 typ srflx raddr 10.0.0.2 rport 50000"
                + " generation 0 ufrag Xk2p network-cost 10:stun:198.51.100.1:3478:WIFI");
        assertEquals("srflx", parser.getCandidateType());
        assertEquals("198.51.100.7", parser.getConnectionAddress());

        // Text with no candidate leaves both values as empty strings, not null, even after a
        // successful parse.
        parser.parser("no candidate here");
        assertEquals("", parser.getCandidateType());
        assertEquals("", parser.getConnectionAddress());
    }
}
