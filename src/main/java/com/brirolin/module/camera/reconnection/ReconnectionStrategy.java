/*
 * reset and destroy let an implementation clear or release any state it keeps between drops.
 */
package com.brirolin.module.camera.reconnection;

/**
 * Decides whether and when a dropped camera session connects again.
 */
public interface ReconnectionStrategy {

    void reset();

    void destroy();

    boolean shouldReconnect();

    /**
     * Milliseconds to wait before connecting again.
     */
    long delay();
}
