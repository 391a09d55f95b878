/*
 * Handles an NFC intent without showing any UI. It searches the NDEF messages for the first record
 * from which extractGemId yields an ID, routes that ID, and then finishes whether or not one was
 * found.
 */
package com.renrilio.momentopearl.ui.nfc

import android.nfc.NdefMessage
import android.nfc.NfcAdapter
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.renrilio.momentopearl.util.extractGemId
import com.renrilio.momentopearl.util.routeDetectedTag

class NfcTagDetectActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra, no NdefMessage entries or no matching record all give null here.
        val id = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)
            ?.filterIsInstance<NdefMessage>()
            ?.firstNotNullOfOrNull { message ->
                message.records?.firstNotNullOfOrNull { it.extractGemId() }
            }
        if (id != null) {
            routeDetectedTag(id)
        }
        finish()
    }
}
