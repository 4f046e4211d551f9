/*
 * Stand-in for eurigo's websocketlib (com.eurigo.websocketlib), which no registry serves: why a
 * connection closed, handed to IWsListener.onDisconnect.
 */
package com.eurigo.websocketlib;

public class DisConnectReason {
}
