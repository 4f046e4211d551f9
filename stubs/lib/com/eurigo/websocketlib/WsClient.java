/*
 * Stand-in for eurigo's websocketlib (com.eurigo.websocketlib), which no registry serves: a
 * WebSocket client built with the server URL, the listener, the ping interval (seconds) and the
 * reconnect interval (milliseconds) and count. It hands on to the served org.java-websocket
 * client: pings go out at the ping interval, and a connection that fails or drops while the client
 * is not closed is opened again after the interval, at most the count of times in a row. The
 * listener hears every event on the socket's own threads.
 */
package com.eurigo.websocketlib;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class WsClient {
    private final Builder builder;
    private final Timer timer = new Timer("ws-reconnect", true);
    private volatile Connection connection;
    private volatile boolean closed;
    private int reconnects;

    private WsClient(Builder builder) {
        this.builder = builder;
    }

    void connect() {
        connection = new Connection();
        connection.connect();
    }

    void send(String message) {
        connection.send(message);
        builder.listener.onSendMessage(this, message);
    }

    void close() {
        closed = true;
        timer.cancel();
        if (connection != null) {
            connection.close();
        }
    }

    private void reconnect() {
        if (closed || reconnects >= builder.reConnectCount) {
            return;
        }
        reconnects++;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (!closed) {
                    connect();
                }
            }
        }, builder.reConnectInterval);
    }

    private class Connection extends WebSocketClient {
        Connection() {
            super(URI.create(builder.serverUrl));
            setConnectionLostTimeout(builder.pingInterval);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            reconnects = 0;
            builder.listener.onConnected(WsClient.this);
        }

        @Override
        public void onMessage(String message) {
            builder.listener.onMessage(WsClient.this, message);
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            builder.listener.onMessage(WsClient.this, bytes);
        }

        @Override
        public void onWebsocketPing(WebSocket conn, Framedata frame) {
            super.onWebsocketPing(conn, frame);
            builder.listener.onPing(WsClient.this, frame);
        }

        @Override
        public void onWebsocketPong(WebSocket conn, Framedata frame) {
            builder.listener.onPong(WsClient.this, frame);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            builder.listener.onDisconnect(WsClient.this, new DisConnectReason());
            reconnect();
        }

        @Override
        public void onError(Exception e) {
            builder.listener.onError(WsClient.this, e);
        }
    }

    public static class Builder {
        private String serverUrl;
        private IWsListener listener;
        private int pingInterval;
        private long reConnectInterval;
        private int reConnectCount;

        public Builder setServerUrl(String serverUrl) {
            this.serverUrl = serverUrl;
            return this;
        }

        public Builder setListener(IWsListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setPingInterval(int pingInterval) {
            this.pingInterval = pingInterval;
            return this;
        }

        public Builder setReConnectInterval(long reConnectInterval) {
            this.reConnectInterval = reConnectInterval;
            return this;
        }

        public Builder setReConnectCount(int reConnectCount) {
            this.reConnectCount = reConnectCount;
            return this;
        }

        public WsClient build() {
            return new WsClient(this);
        }
    }
}
