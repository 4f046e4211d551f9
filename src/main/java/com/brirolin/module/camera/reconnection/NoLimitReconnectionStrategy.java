/*
 * Keeps no state, so reset and destroy have nothing to clear and every drop gets the same answer.
 */
package com.brirolin.module.camera.reconnection;

/**
 * Always connects again, 3 s after each drop.
 */
public class NoLimitReconnectionStrategy implements ReconnectionStrategy {

    @Override
    public void reset() {
    }

    @Override
    public void destroy() {
    }

    @Override
    public boolean shouldReconnect() {
        return true;
    }

    @Override
    public long delay() {
        return 3000;
    }
}
