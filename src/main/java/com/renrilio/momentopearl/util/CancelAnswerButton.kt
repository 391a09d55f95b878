/*
 * An answer button preset to the platform cancel string title.
 */
package com.renrilio.momentopearl.util

class CancelAnswerButton(destructive: Boolean = false, callback: (() -> Unit)? = null) : AnswerButton(android.R.string.cancel, destructive, callback)
