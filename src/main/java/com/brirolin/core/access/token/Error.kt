/*
 * Code-and-message value passed to the verification-failure listener.
 */
package com.brirolin.core.access.token

data class Error(
    val code: Int = 0,
    val message: String = ""
)
