/*
 * Pairs an optional latest gem record with an optional error message.
 */
package com.renrilio.momentopearl.data.model.gem

class LatestGemRecordInfo (
    val record: GemRecord? = null,
    val errorMessage: String? = null
)
