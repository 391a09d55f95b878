/*
 * Contract for inserting a debug drawer into an activity, reporting actions through a two-string
 * callback.
 */
package com.renrilio.momentopearl.app.debug

import android.app.Activity

interface DebugHelper {
    fun insertDrawer(activity: Activity, actionCallback: (String, String) -> Unit)
}
