/*
 * Timber tree that forwards each log call to Crashlytics as a "tag[priority]: message" line; the
 * throwable is not passed on.
 */
package com.renrilio.momentopearl.app.debug

import com.google.firebase.crashlytics.FirebaseCrashlytics
import timber.log.Timber

class CrashReportingTree : Timber.Tree() {
    private val firebase = FirebaseCrashlytics.getInstance()
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        firebase.log("$tag[$priority]: $message")
    }
}
