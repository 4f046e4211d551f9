/*
 * Holds one device's connection status with its error code and message, printed as the status
 * name, or as FAILED with the code and message.
 */
package com.brirolin.core.device.facade

data class ConnectStatus(
    val deviceId: String,
    val status: Status,
    val errorCode: Int = 0,
    val errorMessage: String = ""
) {

    override fun toString(): String {
        return if (status == Status.FAILED) {
            "FAILED (${errorCode}, ${errorMessage})"
        } else {
            "${status.name}"
        }
    }

}
