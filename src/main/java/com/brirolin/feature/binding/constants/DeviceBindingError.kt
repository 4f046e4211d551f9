/*
 * Integer codes for device binding failures; DeviceBindingQuery reports ERROR_TIMEOUT when its
 * timeout fires and no failed response has replaced it.
 */
package com.brirolin.feature.binding.constants

object DeviceBindingError {
    const val ERROR_ACCESS_POINT_NOT_EXIST: Int = 2
    const val ERROR_ACCESS_POINT_PASSWORD_REQUIRED: Int = 3
    const val ERROR_ACCESS_POINT_CONNECT_TIMEOUT: Int = 4
    const val ERROR_ACCESS_POINT_POST_FAILED: Int = 5
    const val ERROR_TIMEOUT: Int = 6
    const val ERROR_WIFI_NOT_ENABLED: Int = 7
    const val ERROR_LOCATION_PERMISSION_NOT_GRANTED: Int = 8
    const val ERROR_BLUETOOTH_NOT_ENABLED: Int = 9
}
