package com.brirolin.core.device.talk

import androidx.core.util.Consumer

abstract class Transform {

    /**
     * Set by DeviceTalkback.start; output drops data while it is null.
     */
    var consumer: Consumer<ByteArray>? = null

    /**
     * [emit] is a must-override function.
     * Transformed data is passed on through [output].
     */
    abstract fun emit(pcmDataInput: ByteArray)

    protected fun output(pcmDataInput: ByteArray) {
        consumer?.accept(pcmDataInput)
    }

}
