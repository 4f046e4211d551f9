/*
 * The input may be null, and DefaultIotDeviceMatchingRule answers false for it.
 */
package com.brirolin.feature.binding.search

/**
 * Decides whether a name found by a search (Wi-Fi SSID or Bluetooth name) is kept.
 */
interface MatchingRule {
    fun match(source: String?): Boolean
}
