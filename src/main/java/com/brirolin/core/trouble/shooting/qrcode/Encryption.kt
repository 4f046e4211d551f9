/*
 * XORs every byte of a string with one fixed key byte and wraps the result in Base64. decrypt
 * undoes encrypt because XOR with the same byte twice gives back the original byte.
 */
package com.brirolin.core.trouble.shooting.qrcode

import android.util.Base64
import kotlin.experimental.xor

private const val SCAN_QRCODE_KEY: Byte = -98

object Encryption {

    private fun decodeXor(source: String, secret: Byte): String {
        val decodeData = Base64.decode(source, Base64.DEFAULT)
        val length = decodeData.size
        for (i in 0 until length) {
            decodeData[i] = decodeData[i] xor secret
        }
        return String(decodeData)
    }

    private fun encodeXor(source: String, secret: Byte): String {
        val data = source.toByteArray()
        val length = data.size
        for (i in 0 until length) {
            data[i] = data[i] xor secret
        }
        // Base64.DEFAULT wraps lines at 76 characters and adds a trailing newline, and those
        // characters become part of the encoded text.
        return Base64.encodeToString(data, Base64.DEFAULT)
    }

    fun decrypt(source: String): String {
        return decodeXor(source, SCAN_QRCODE_KEY)
    }

    fun encrypt(source: String): String {
        return encodeXor(source, SCAN_QRCODE_KEY)
    }

}
