/*
 * Each call constructs and returns a new instance of the named account helper; nothing is cached
 * or shared between calls.
 */
package com.brirolin.core.builtin.account

object BuiltinAccount {
    fun login() = Login()

    fun register() = Register()
    fun detail() = Detail()
    fun password() = Password()
    fun verificationCode() = VerificationCode()
}
