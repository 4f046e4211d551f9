/*
 * Each Commands object builds its own instances, and every call routed through that object shares
 * them.
 */
package com.brirolin.module.camera.webrtc.command;

import java.util.HashMap;
import java.util.Map;

/**
 * The command for each signaling type: "init" starts a call with an offer, the device's "answer"
 * and "candidate" are applied to the peer. Other types, such as the peer's own "offer", have none.
 */
public class Commands {

    private final Map<String, Command> commands = new HashMap<>();

    public Commands() {
        commands.put("init", new CreateOffer());
        commands.put("answer", new SetRemoteDescription());
        commands.put("candidate", new AddIceCandidate());
    }

    /**
     * Returns null for an unregistered type, so the caller must check before calling execute.
     */
    public Command get(String type) {
        return commands.get(type);
    }
}
