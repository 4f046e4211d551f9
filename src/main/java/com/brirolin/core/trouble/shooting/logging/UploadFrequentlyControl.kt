/*
 * Process-wide switch, on by default, for RuntimeLogging's two-minute upload limit.
 */
package com.brirolin.core.trouble.shooting.logging

object UploadFrequentlyControl {

    private var enabled = true

    var ENABLE: Boolean
        get() = enabled
        set(value) {
            enabled = value
        }


}
