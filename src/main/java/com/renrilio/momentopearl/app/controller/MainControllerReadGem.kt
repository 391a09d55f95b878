package com.renrilio.momentopearl.app.controller

import android.widget.Toast
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.data.GemManager
import com.renrilio.momentopearl.data.model.gem.GemRecord
import com.renrilio.momentopearl.data.model.raw.RawGemRecord
import com.renrilio.momentopearl.data.model.raw.ResponseEnvelope
import com.renrilio.momentopearl.ui.playback.PlaybackActivity
import com.renrilio.momentopearl.util.get

/**
 * Items are cast unchecked to RawGemRecord. Returns null only when getRecords gives null.
 */
@Suppress("UNCHECKED_CAST")
internal suspend fun MainController.readGem(gemId: String): ResponseEnvelope<*>? =
    GemManager.getRecords(gemId)?.let { envelope ->
        // On failure the envelope is returned as it is.
        if (!envelope.isSuccess) return@let envelope

        // Raw records that GemRecord.from turns into null are skipped, so the playlist may hold
        // fewer entries than items.
        val playList = mutableListOf<GemRecord>()

        // Build playlist.
        (envelope.items as List<RawGemRecord>?)?.forEach { rawRecord ->
            playList.add(GemRecord.from(rawRecord) ?: return@forEach)
        }

        // Remember the records of gems owned by others.
        if (!envelope.isOwnGem) {
            GemManager.addPublicRecords(playList)
        }

        // The activity may have been closed while the records were loading.
        mView?.activity?.get()?.let { activity ->
            if (activity.isFinishing) return@let

            // An empty playlist, from no items or all skipped, shows a toast instead of playback.
            if (playList.isEmpty()) {
                Toast.makeText(activity, R.string.nfc_scan_empty_message, Toast.LENGTH_SHORT).show()
            } else {
                PlaybackActivity.start(activity, playList, 0, false)
            }
        }

        // The envelope is returned even when no activity was left to show the result.
        return@let envelope
    }
