/*
 * Defines an answer button preset to the app's action_no string resource.
 */
package com.renrilio.momentopearl.util

import com.renrilio.momentopearl.R

class NoAnswerButton(destructive: Boolean = false, callback: (() -> Unit)? = null) : AnswerButton(R.string.action_no, destructive, callback)
