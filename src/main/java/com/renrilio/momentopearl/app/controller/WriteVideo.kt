/*
 * Writes a video record to the gem, using "unknown?" for null info; the callback gets the
 * response, which is then returned.
 */
package com.renrilio.momentopearl.app.controller

import com.renrilio.momentopearl.data.GemManager
import com.renrilio.momentopearl.data.model.raw.ResponseEnvelope

suspend fun writeVideo(gem: String, text: String, info: String?, callback: (ResponseEnvelope<*>?) -> Unit): ResponseEnvelope<*>? {
    val response = GemManager.writeGemVideo(gem, text, info ?: "unknown?")
    callback(response)
    return response
}
