/*
 * Wraps one paged JSON reply of Message items, with a total; both fields are nullable.
 */
package com.brirolin.core.cloud.message

import com.google.gson.annotations.SerializedName

data class MessageByPagination(
        @SerializedName(value = "total") var total : Int? = 0,
        @SerializedName(value = "items") var messages : List<Message>? = null
)
