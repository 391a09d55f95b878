/*
 * Generic Gson wrapper for server replies, holding a status, a message, an owner marker and a
 * typed payload.
 */
package com.renrilio.momentopearl.data.model.raw

import com.google.gson.annotations.SerializedName

class ResponseEnvelope<T>(
    @SerializedName(value = "status") private val status: String?,
    @SerializedName(value = "status_name") val statusMessage: String,
    @SerializedName(value = "owner") private val owner: String?,
    @SerializedName(value = "items") val items: T
) {
    /**
     * Only an exact match counts, so a null or any other status is treated as failure.
     */
    val isSuccess: Boolean get() = status == "success"
    val isOwnGem: Boolean get() = owner == "me"
}
