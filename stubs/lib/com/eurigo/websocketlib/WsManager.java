/*
 * Stand-in for eurigo's websocketlib (com.eurigo.websocketlib), which no registry serves: the
 * manager of the one client in use. init takes the client, start opens it, send sends text on it,
 * destroy closes it for good (no reconnect) and forgets it.
 */
package com.eurigo.websocketlib;

public class WsManager {
    private static final WsManager instance = new WsManager();
    private WsClient client;

    public static WsManager getInstance() {
        return instance;
    }

    public synchronized WsManager init(WsClient client) {
        if (this.client != null) {
            this.client.close();
        }
        this.client = client;
        return this;
    }

    public synchronized void start() {
        client.connect();
    }

    public synchronized void send(String message) {
        client.send(message);
    }

    public synchronized void destroy() {
        if (client != null) {
            client.close();
            client = null;
        }
    }
}
