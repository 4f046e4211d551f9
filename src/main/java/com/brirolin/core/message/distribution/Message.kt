/*
 * Named message with a nullable string parameter, both defaulting empty.
 */
package com.brirolin.core.message.distribution

data class Message(var name: String? = "", var param: String? = "")
