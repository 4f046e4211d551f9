/*
 * Transform that hands every PCM buffer to its consumer unchanged.
 */
package com.brirolin.core.device.talk

/**
 * 直传
 */
internal class PassthroughTransform : Transform() {

    override fun emit(pcmDataInput: ByteArray) {
        output(pcmDataInput)
    }
}
