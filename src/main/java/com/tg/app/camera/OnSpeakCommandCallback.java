/*
 * The device answers a talk request in one of two ways: it allows the talk, or it refuses it.
 */
package com.tg.app.camera;

/**
 * Told how the device answered a request to start talking.
 */
public interface OnSpeakCommandCallback {

    void onSuccess();

    void onNotAllowed();
}
