/*
 * Gson maps a gem-sharing request here: request id, owner email and gem name.
 */
package com.renrilio.momentopearl.data.model.raw

import com.google.gson.annotations.SerializedName

class RawCloudShareRequest(
    @SerializedName(value = "request_id") val id: String?,
    @SerializedName(value = "owner_user_email") val from: String?,
    @SerializedName(value = "gem_name") val gemName: String?
)
