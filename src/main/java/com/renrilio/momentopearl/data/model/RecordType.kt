/*
 * Describes each kind of record by a stored key, icon, MIME type, folder prefix, file extension
 * and whether it can be removed; from() turns a stored key back into its constant.
 */
package com.renrilio.momentopearl.data.model

import androidx.annotation.DrawableRes
import com.renrilio.momentopearl.R

enum class RecordType(val type: String,
                      @DrawableRes val iconRes: Int,
                      val mimeType: String,
                      val folderPrefix: String = "",
                      val ext: String = "",
                      val removable: Boolean = true) {
    TEXT("text",  R.drawable.vector_type_text,  "text/plain"),
    PDF("pdf",    R.drawable.vector_type_pdf,   "application/pdf", "pdf",   ".pdf"),
    IMAGE("image",R.drawable.vector_type_image, "image/*",         "image", ".jpg"),
    VIDEO("video",R.drawable.vector_type_video, "video/*",         "video", ".mp4"),
    SOUND("sound",R.drawable.vector_type_sound, "audio/*",         "sound", ".aac"),
    URL("link",   R.drawable.vector_type_link,  "text/plain"),
    /**
     * BIBLE is the only constant with removable false, and its MIME type is empty.
     */
    BIBLE("bible",R.drawable.vector_type_bible, "", removable = false);

    companion object {
        /**
         * Returns null for a null key or an unknown one; URL is keyed "link", not "url".
         */
        fun from(typeName: String?): RecordType? {
            return sMap[typeName]
        }

        private val sMap by lazy {
            mutableMapOf<String, RecordType>().also { map ->
                values().forEach { map[it.type] = it }
            }
        }
    }
}
