/*
 * Gson maps shared gems, split into owned and not-owned lists, either of which may be null.
 */
package com.renrilio.momentopearl.data.model.raw

import com.google.gson.annotations.SerializedName

class RawSharedGemList(
    @SerializedName(value = "owner") val owned: List<RawSharedGemItem?>?,
    @SerializedName(value = "not_owner") val notOwned: List<RawSharedGemItem?>?
)
