/*
 * Merges the owned and not-owned raw shared gems into one list of valid SharedGemItem entries.
 */
package com.renrilio.momentopearl.data.model.gem

import com.renrilio.momentopearl.data.model.raw.RawSharedGemList

class SharedGemList (
    val items: List<SharedGemItem>
){

    companion object {
        fun from(raw: RawSharedGemList?): SharedGemList? {
            return if (raw == null) {
                null
            } else {
                val shared = mutableListOf<SharedGemItem>()
                // Owned items come first; a missing sublist adds nothing, and invalid items are
                // dropped by mapNotNull.
                shared.addAll(raw.owned?.mapNotNull { SharedGemItem.from(it) } ?: listOf())
                shared.addAll(raw.notOwned?.mapNotNull { SharedGemItem.from(it) } ?: listOf())
                SharedGemList(
                    items = shared.toList()
                )
            }
        }
    }

}
