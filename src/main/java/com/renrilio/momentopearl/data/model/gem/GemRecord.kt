/*
 * Converts a RawGemRecord into a GemRecord, rejecting raws without an id or a type RecordType.from
 * accepts, and filling other gaps with defaults.
 */
package com.renrilio.momentopearl.data.model.gem

import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.App
import com.renrilio.momentopearl.data.model.RecordType
import com.renrilio.momentopearl.data.model.raw.RawGemRecord

import java.io.Serializable
import java.util.Date

class GemRecord(
    val id: String,
    val type: RecordType,
    val text: String,
    var title: String,
    val date: Date?,
    val fileName: String?,
    var isPublic: Boolean,
    var eid: Long = 0L
) : Serializable {

    companion object {
        fun from(raw: RawGemRecord?): GemRecord? {
            return if (raw == null) {
                null
            } else {
                val id = raw.id ?: return null
                val type = RecordType.from(raw.type) ?: return null
                // A missing text falls back to a localized placeholder, and a missing title then
                // falls back to that text.
                val text = raw.text ?: App.app().getString(R.string.empty_gem_record_name)
                // The raw date is read as epoch milliseconds, eid keeps its default of 0, and
                // isPublic is true only when the raw flag is exactly true.
                GemRecord(
                    id = id,
                    type = type,
                    text = text,
                    title = raw.title ?: text,
                    date = raw.date?.run { Date(this)},
                    fileName = raw.file,
                    isPublic = raw.isPublic == true
                )
            }
        }
    }
}
