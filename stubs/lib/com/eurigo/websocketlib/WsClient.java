/*
 * Stand-in for eurigo's websocketlib (com.eurigo.websocketlib), which no registry serves. For now
 * only the declarations the app calls, so that it compiles: connecting is to be completed by the
 * work of issue 7, handing on to the served org.java-websocket library.
 */
package com.eurigo.websocketlib;

public class WsClient {
    private final Builder builder;

    private WsClient(Builder builder) {
        this.builder = builder;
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
