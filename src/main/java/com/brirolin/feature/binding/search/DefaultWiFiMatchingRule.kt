package com.brirolin.feature.binding.search

/**
 * iot device wifi rule
 *
 * @constructor Create empty Default wi fi matching rule
 */
internal class DefaultWiFiMatchingRule : MatchingRule {
    private val iotRule = DefaultIotDeviceMatchingRule()

    override fun match(source: String?): Boolean {
        // Accepts exactly the names the IoT device rule rejects, so the two rules never both
        // match.
        return !iotRule.match(source)
    }
}
