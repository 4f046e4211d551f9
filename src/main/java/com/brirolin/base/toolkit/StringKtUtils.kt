/*
 * Extension helpers: hexadecimal identity-hash labels and timestamp-to-string formatting.
 */
package com.brirolin.base.toolkit

fun Any.address(): String = "0x" + System.identityHashCode(this).toString(16)

/**
 * 将时间戳转为时间字符串
 */
fun Long.asTime(): String = DateUtil.getStrToTime(this)
