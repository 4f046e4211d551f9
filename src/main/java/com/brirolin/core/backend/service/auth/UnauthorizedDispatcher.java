/*
 * Forwards unauthorized codes and messages to a single static listener, dropping them while none
 * is set.
 */
package com.brirolin.core.backend.service.auth;

public class UnauthorizedDispatcher {

    private static OnUnauthorizedListener listener;

    public static void setListener(OnUnauthorizedListener listener) {
        UnauthorizedDispatcher.listener = listener;
    }

    public static void unauthorized(int code, String message) {
        // Copied once so a concurrent setListener(null) cannot clear it between the check and the
        // call.
        OnUnauthorizedListener current = UnauthorizedDispatcher.listener;
        if (current != null) {
            current.onUnauthorized(code, message);
        }
    }
}
