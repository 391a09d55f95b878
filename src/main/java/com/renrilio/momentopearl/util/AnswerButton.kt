/*
 * Describes one answer option: a string title, destructive flag and optional callback.
 */
package com.renrilio.momentopearl.util

import androidx.annotation.StringRes

open class AnswerButton(
            @StringRes val titleResId: Int,
            val destructive: Boolean = false,
            val callback: (() -> Unit)? = null)
