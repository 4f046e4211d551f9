/*
 * Only the prefix is compared, so whatever follows it, including nothing, still matches.
 */
package com.brirolin.feature.binding.search

/**
 * iot device rule: the names that devices advertise over Bluetooth and as their access point,
 * which start with the brand of their DID (e.g. "BRIROLIN-000500-CYEEJ"), in any case.
 */
internal class DefaultIotDeviceMatchingRule : MatchingRule {
    companion object {
        private const val namePrefix = "BRIROLIN"
    }

    override fun match(source: String?): Boolean {
        // For a null source ?. yields null, and comparing with true turns that into false.
        return source?.startsWith(namePrefix, ignoreCase = true) == true
    }
}
