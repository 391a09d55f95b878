/*
 * Builds a list entry for one shared gem from its raw form, dropping entries that lack required
 * fields.
 */
package com.renrilio.momentopearl.data.model.gem

import com.renrilio.momentopearl.data.model.raw.RawSharedGemItem

class SharedGemItem(
    val id: String,
    val name: String,
    val isOwner: Boolean,
    val peer: String
) {

    companion object {
        fun from(raw: RawSharedGemItem?): SharedGemItem? {
            return if (raw == null) {
                null
            } else {
                // The id must not be blank, while name and peer only need to be non-empty, so a
                // whitespace-only name still passes.
                val id = raw.id?.takeIf { it.isNotBlank() } ?: return null
                val name = raw.name?.takeIf { it.isNotEmpty() } ?: return null
                val peer = raw.peer?.takeIf { it.isNotEmpty() } ?: return null
                SharedGemItem(
                    id = id,
                    name = name,
                    isOwner = raw.isOwner,
                    peer = peer
                )
            }
        }
    }

}
