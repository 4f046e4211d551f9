/*
 * Stand-in for eurigo's websocketlib (com.eurigo.websocketlib), which no registry serves: what a
 * WsClient tells of its connection (see WsClient).
 */
package com.eurigo.websocketlib;

import org.java_websocket.framing.Framedata;

import java.nio.ByteBuffer;

public interface IWsListener {
    void onConnected(WsClient client);

    void onDisconnect(WsClient client, DisConnectReason reason);

    default void onError(WsClient client, Exception e) {
    }

    void onMessage(WsClient client, String message);

    default void onMessage(WsClient client, ByteBuffer bytes) {
    }

    void onPing(WsClient client, Framedata frame);

    void onPong(WsClient client, Framedata frame);

    void onSendMessage(WsClient client, String message);

    default void onSendMessage(WsClient client, byte[] bytes) {
    }
}
