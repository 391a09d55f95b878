/*
 * Holds a gem, a named collection of records with lock, sharing and UI expansion state, built from
 * a RawGem. Its expansion flag is exposed to ExpansionStorage under the gem id.
 */
package com.renrilio.momentopearl.data.model.gem

import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.App
import com.renrilio.momentopearl.data.model.raw.RawGem
import com.renrilio.momentopearl.util.ExpansionStorage

import java.io.Serializable

class Gem(
    val id: String,
    var name: String,
    var lock: Boolean?,
    val shared: Boolean,
    val records: List<GemRecord>,
    val shareInfo: GemShareInfo?
) : Serializable, ExpansionStorage.Expandable {

    var expanded: Boolean = false

    override fun asKey(): String = id

    override var expansion: Boolean
        get() = expanded
        set(expanded) {this.expanded = expanded}

    /**
     * Email of the other party: the peer when owned, the owner otherwise, or null without share
     * info.
     */
    val sharingPeer get() = shareInfo?.run {
        if (owned) peerEmail else ownerEmail
    }

    companion object {
        fun from(raw: RawGem?): Gem? {
            // A missing raw gem or id yields no gem.
            val id = raw?.id ?: return null
            // Records are filled in after the gem has been created
            val records = ArrayList<GemRecord>()
            return Gem(
                id = id,
                name = raw.name ?: App.app().getString(R.string.empty_gem_name),
                lock = raw.isLocked,
                shared = raw.isShared,
                records = records,
                shareInfo = GemShareInfo.from(raw)
            ).also {
                // Fills the same list passed to the constructor, skipping records that
                // GemRecord.from rejects.
                raw.records?.forEach { record -> records.add(GemRecord.from(record) ?: return@forEach) }
            }
        }
    }

}
