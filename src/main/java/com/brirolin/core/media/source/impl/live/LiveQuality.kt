/*
 * Each constant maps to the integer sent for it. The when is exhaustive, so any new constant needs
 * its own branch.
 */
package com.brirolin.core.media.source.impl.live

/**
 * Stream quality of a live video, sent with IOCTRL 0x320.
 */
enum class LiveQuality {
    MAX,
    MIN;

    fun asInstructionValue(): Int {
        return when (this) {
            MAX -> 1
            MIN -> 5
        }
    }
}
