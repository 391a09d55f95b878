/*
 * Gson maps one gem here: its id, name, lock flag and record list, plus the sharing state.
 */
package com.renrilio.momentopearl.data.model.raw

import com.google.gson.annotations.SerializedName

/**
 * The item list and each of its records are nullable, while the three sharing flags are declared
 * as non-null Booleans.
 */
class RawGem(
    @SerializedName(value = "gem_id") val id: String?,
    @SerializedName(value = "gem_name") val name: String?,
    @SerializedName(value = "is_locked") val isLocked: Boolean?,
    @SerializedName(value = "items") val records: List<RawGemRecord?>?,

    @SerializedName(value = "is_shared") val isShared: Boolean,
    @SerializedName(value = "sharing_request_id") val sharingId: String?,
    @SerializedName(value = "sharing_notifications") val notificationsEnabled: Boolean,
    @SerializedName(value = "my_ownership") val isOwned: Boolean,
    @SerializedName(value = "sharing_owner_email") val sharingOwner: String?,
    @SerializedName(value = "sharing_slave_email") val sharingPeer: String?
)
