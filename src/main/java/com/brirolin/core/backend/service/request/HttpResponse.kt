/*
 * Gson model of the server reply. isSuccess requires both ok == 1 and code == 200, so the code -1
 * responses built locally count as failures even though ok defaults to 1. data stays a raw
 * JsonElement, and the accessors return null when its type does not match.
 */
package com.brirolin.core.backend.service.request

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

data class HttpResponse(
    @SerializedName("ok")
    var ok: Int? = 1,
    @SerializedName("code")
    val code: Int? = 0,
    @SerializedName("msg")
    val message: String? = null,
    @SerializedName("data")
    val data: JsonElement? = null,
    @SerializedName("status")
    val status: String? = null
) {
    val isSuccess: Boolean
        get() = ok == 1 && code == 200

    fun asJsonArray(): JsonArray? {
        return if (data?.isJsonArray == true) data.asJsonArray else null
    }

    fun asJsonObject(): JsonObject? {
        return if (data?.isJsonObject == true) data.asJsonObject else null
    }

    /**
     * 注意：此方法对于泛型类型会解析为 java.util.LinkedHashMap 需要手动转换
     */
    fun <T> parse(clazz: Class<T>): T? {
        return try {
            // data is serialized back to text and decoded again; null data yields null, and any
            // exception also yields null.
            gson.fromJson(data?.toString(), clazz)
        } catch (ignore: Throwable) {
            null
        }
    }

    fun <T> parse(type: Type): T? {
        return try {
            gson.fromJson(data?.toString(), type)
        } catch (ignore: Throwable) {
            null
        }
    }

    inline fun <reified T> genericType(): Type {
        // This builds a full generic Type, such as List<Foo>, for parse(type); it does not read
        // this instance.
        return object : TypeToken<T>() {}.type
    }
}
