/*
 * The only controls are start and stop, and neither takes arguments or returns a result.
 */
package com.brirolin.feature.binding.search

/**
 * A background search for devices to bind; results go to the listener given to the search.
 */
internal interface DeviceBindingSearch {
    fun start()
    fun stop()
}
