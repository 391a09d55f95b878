/*
 * Gson maps one gem record: id, type, text, title, date as a Long, attached file and public flag.
 */
package com.renrilio.momentopearl.data.model.raw

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable.
 */
class RawGemRecord(
    @SerializedName(value = "id") val id: String?,
    @SerializedName(value = "type") val type: String?,
    @SerializedName(value = "text") val text: String?,
    @SerializedName(value = "title") val title: String?,
    @SerializedName(value = "date") val date: Long?,
    @SerializedName(value = "file") val file: String?,
    @SerializedName(value = "public") val isPublic: Boolean?
)
