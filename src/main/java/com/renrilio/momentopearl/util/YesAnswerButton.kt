/*
 * An AnswerButton preset with the yes label text resource.
 */
package com.renrilio.momentopearl.util

import com.renrilio.momentopearl.R

class YesAnswerButton(
	destructive: Boolean = false,
	callback: (() -> Unit)? = null
) : AnswerButton(
	R.string.action_yes,
	destructive,
	callback
)
