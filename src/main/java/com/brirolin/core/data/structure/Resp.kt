/*
 * Extends Ret with an optional payload, and out T lets a Resp of a subtype stand in for a Resp of
 * its supertype. error leaves data null, and success uses code 0 with an empty message.
 */
package com.brirolin.core.data.structure

/**
 * Outcome of an SDK call that yields data on success.
 */
open class Resp<out T>(success: Boolean, code: Int = 0, message: String = "", val data: T? = null) :
    Ret(success, code, message) {

    override fun toString(): String = "Resp(success=$success, code=$code, message='$message', data=$data)"

    companion object {
        @JvmStatic
        fun <T> success(data: T?): Resp<T> = Resp(true, data = data)

        @JvmStatic
        fun <T> error(code: Int, message: String): Resp<T> = Resp(false, code, message)
    }
}
