/*
 * A single method carrying the refusal's code and message, so it can be given as a lambda.
 */
package com.brirolin.core.backend.service.auth;

/**
 * Told when the device cloud refuses the access token.
 */
public interface OnUnauthorizedListener {
    void onUnauthorized(int code, String message);
}
