/*
 * An open class with no state; a subclass may override both members to give its own policy.
 */
package com.brirolin.core.device.facade

/**
 * Decides whether DeviceFacade connects again after a failure; this one never does.
 */
open class ReconnectStrategy {

    open fun reset() {
    }

    open fun shouldReconnect(): Boolean = false
}
