/*
 * Carries the sharing details of a shared gem: the share id, the notification setting, whether
 * this user owns it, and both emails.
 */
package com.renrilio.momentopearl.data.model.gem

import com.renrilio.momentopearl.data.model.raw.RawGem

import java.io.Serializable

class GemShareInfo(
    val id: String,
    var notificationsEnabled: Boolean,
    val owned: Boolean,
    val ownerEmail: String,
    val peerEmail: String
) : Serializable {

    companion object {

        fun from(raw: RawGem): GemShareInfo? {
            // Share info exists only when the gem is flagged shared and its sharing id, owner and
            // peer are all present; otherwise it is null.
            return if (raw.isShared && raw.sharingId != null && raw.sharingOwner != null && raw.sharingPeer != null) {
                GemShareInfo(
                    id = raw.sharingId,
                    notificationsEnabled = raw.notificationsEnabled,
                    owned = raw.isOwned,
                    ownerEmail = raw.sharingOwner,
                    peerEmail = raw.sharingPeer
                )
            } else {
                null
            }
        }

    }

}
