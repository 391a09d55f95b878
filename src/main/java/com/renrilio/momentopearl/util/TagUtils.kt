/*
 * Reads a gem id from an NFC tag. Tag.extractGemId connects through Ndef, reads the stored message
 * and returns the first id any record yields. NdefRecord.extractGemId matches that record's URI
 * against known prefixes from string resources. Most prefixes give the rest of the URI as the id;
 * one older form picks a part out and rebuilds it from a template.
 */
package com.renrilio.momentopearl.util

import android.nfc.NdefRecord
import android.nfc.Tag
import android.nfc.tech.Ndef
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.App

/**
 * Prefixes are tried in this order and the first match wins; null if the record has no URI or
 * nothing matches.
 */
fun NdefRecord.extractGemId(): String? {
	val uri = toUri()?.toString() ?: return null

	// run is inline, so a return inside it leaves extractGemId itself; the blocks only group
	// related prefixes.
	run {
		var prefix = App.app().getString(R.string.nfc_message_1)
		if (uri.startsWith(prefix)) {
			return uri.substring(prefix.length)
		}
		prefix = App.app().getString(R.string.nfc_message_2)
		if (uri.startsWith(prefix)) {
			return uri.substring(prefix.length)
		}
	}

	run {
		var prefix = App.app().getString(R.string.nfc_message_3)
		if (uri.startsWith(prefix)) {
			return uri.substring(prefix.length)
		}
		prefix = App.app().getString(R.string.nfc_message_4)
		if (uri.startsWith(prefix)) {
			return uri.substring(prefix.length)
		}
	}

	run {
		val prefix = App.app().getString(R.string.nfc_message_5)
		if (uri.startsWith(prefix)) {
			return uri.substring(prefix.length)
		}
	}

	// Legacy format: the id sits between the first two ':' after the prefix
	run {
		val prefix = App.app().getString(R.string.nfc_message_6)
		if (uri.startsWith(prefix)) {
			// With no ':' after the prefix, indexOf gives -1, so startIndex is 0 and the check
			// below fails.
			val startIndex = uri.indexOf(':', prefix.length) + 1
			if (startIndex > 0) {
				val endIndex = uri.indexOf(':', startIndex)
				// Requires a non-empty id between the two colons.
				if (endIndex > startIndex) {
					// Example: for the prefix followed by x:abc:y, startIndex points at a and
					// endIndex at the second colon, so abc goes into the template.
					return App.app().getString(
						R.string.nfc_legacy_id_template,
						uri.substring(startIndex, endIndex)
					)
				}
			}
		}
	}

	run {
		var prefix = App.app().getString(R.string.nfc_message_7)
		if (uri.startsWith(prefix)) {
			return uri.substring(prefix.length)
		}
		prefix = App.app().getString(R.string.nfc_message_8)
		if (uri.startsWith(prefix)) {
			return uri.substring(prefix.length)
		}
	}

	return null
}

fun Tag.extractGemId(): String? {
	val ndef = Ndef.get(this)
	try {
		if (ndef != null) {
			// connect does tag I/O and throws if the tag has left the field; the catch then gives
			// null.
			ndef.connect()
			val message = ndef.ndefMessage
			if (message != null) {
				val records = message.records
				if (records != null) {
					// The first record that yields an id wins.
					for (r in records) {
						val gemId = r.extractGemId()
						if (gemId != null) {
							safeClose(ndef)
							return gemId
						}
					}
				}
			}
			safeClose(ndef)
		}
	}
	catch (ignore: Exception) {
		// Just skip bad tags
		safeClose(ndef)
	}

	return null
}
