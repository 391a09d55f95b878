/*
 * Gson maps one entry of a shared-gem list: gem id and name, an ownership flag and the peer.
 */
package com.renrilio.momentopearl.data.model.raw

import com.google.gson.annotations.SerializedName

class RawSharedGemItem(
    @SerializedName(value = "gem_id") val id: String?,
    @SerializedName(value = "gem_name") val name: String?,
    @SerializedName(value = "owner") val isOwner: Boolean,
    @SerializedName(value = "shared_with") val peer: String?
)
