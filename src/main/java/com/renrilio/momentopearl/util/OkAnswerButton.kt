/*
 * Defines an answer button preset to the platform's standard OK string.
 */
package com.renrilio.momentopearl.util

class OkAnswerButton(destructive: Boolean = false, callback: (() -> Unit)? = null) : AnswerButton(android.R.string.ok, destructive, callback)
