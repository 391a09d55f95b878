/*
 * Sends warnings and failures both to the Timber log under the Diagnostics tag and to Crashlytics
 * as non-fatal exceptions. The three public calls differ only in the bracketed label, so
 * failure("Sync", "timeout") gives "[FAIL][Sync] timeout".
 */
package com.renrilio.momentopearl.util

import com.google.firebase.crashlytics.FirebaseCrashlytics

import timber.log.Timber

object Diagnostics {
    private const val TAG = "Diagnostics"

    private val crashlytics: FirebaseCrashlytics = FirebaseCrashlytics.getInstance()

    private fun report(tag: String, place: String, message: String, cause: Throwable?) {
        val msg = "[$tag][$place] $message"
        Timber.tag(TAG).w(cause, msg)
        crashlytics.recordException(ReportException(msg, cause))
    }

    fun warning(place: String, message: String) = report("WARN", place, message, null)

    fun failure(place: String, message: String, cause: Throwable? = null) =
        report("FAIL", place, message, cause)

    fun sww(place: String, message: String, cause: Throwable? = null) =
        report("SWW", place, message, cause)

    /**
     * Wrapping the message gives Crashlytics a throwable to record even when there is no cause.
     */
    private class ReportException(message: String, cause: Throwable?) : Throwable(message, cause)
}
