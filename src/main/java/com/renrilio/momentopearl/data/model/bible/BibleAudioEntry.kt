/*
 * Holds one Bible track's path with its playback progress for the player base type; from() copies
 * path and millisecond duration from a BibleEntry, leaving played and id at zero.
 */
package com.renrilio.momentopearl.data.model.bible

import com.renrilio.momentopearl.data.model.BasePlayerEntry
import com.renrilio.momentopearl.util.Util

class BibleAudioEntry(
    val path: String, override var duration: Int = 0, override var played: Int = 0, var id: Long = 0) 
    : BasePlayerEntry() {

    override fun toString(): String = "{ id: $id, played: ${Util.formatDuration(played)}/${Util.formatDuration(duration)}, path: \"${path}\" }"

    /**
     * Skipped by serialization; must be set before it is read, or access throws.
     */
    @Transient
    lateinit var entry: BibleEntry

    enum class ContentType(val internalName: String) {
        DAILY_BIBLE("daily_bible"),
        THE_BIBLE("the_bible"),
    }
        
    companion object {
        fun from(entry: BibleEntry) = BibleAudioEntry(entry.path, entry.duration)     
    }
}
