/*
 * Stand-in for eurigo's websocketlib (com.eurigo.websocketlib), which no registry serves. For now
 * only the declarations the app calls, so that it compiles: connecting is to be completed by the
 * work of issue 7, handing on to the served org.java-websocket library.
 */
package com.eurigo.websocketlib;

public class DisConnectReason {
}
