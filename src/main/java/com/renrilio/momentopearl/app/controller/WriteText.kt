/*
 * Writes a text record, giving the response to the callback before returning it; null info reaches
 * GemManager unchanged.
 */
package com.renrilio.momentopearl.app.controller

import com.renrilio.momentopearl.data.GemManager
import com.renrilio.momentopearl.data.model.raw.ResponseEnvelope

suspend fun writeText(gem: String, text: String, info: String?, callback: (ResponseEnvelope<*>?) -> Unit): ResponseEnvelope<*>? {
    val response = GemManager.writeGemText(gem, text, info)
    callback(response)
    return response
}
