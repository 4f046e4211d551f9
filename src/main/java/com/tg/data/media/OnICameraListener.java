/*
 * One callback for each IOCTRL message with its type and bytes, and one for each change of
 * connection state.
 */
package com.tg.data.media;

/**
 * Told of a camera session's IOCTRL messages and connection states.
 */
public interface OnICameraListener {

    void receiveIOCtrlData(int type, byte[] data);

    void receiveUpdateConnectStates(int state);
}
