/*
 * Writes the URL as a link record, passing the response to the callback before returning it.
 */
package com.renrilio.momentopearl.app.controller

import com.renrilio.momentopearl.data.GemManager
import com.renrilio.momentopearl.data.model.raw.ResponseEnvelope

suspend fun writeUrl(gem: String, url: String, callback: (ResponseEnvelope<*>?) -> Unit): ResponseEnvelope<*>? {
    val response = GemManager.writeGemLink(gem, url)
    callback(response)
    return response
}
