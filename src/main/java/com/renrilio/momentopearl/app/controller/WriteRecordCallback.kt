/*
 * Finishes a gem write. A successful envelope opens the write-complete screen with the state's
 * tag-confirmation flag when an activity is still available.
 */
package com.renrilio.momentopearl.app.controller

import com.renrilio.momentopearl.data.model.raw.ResponseEnvelope
import com.renrilio.momentopearl.ui.nfc.NfcWriteCompleteActivity
import com.renrilio.momentopearl.util.get

internal class WriteRecordCallback(
    private val controller: MainController,
    private val state: MainController.WritingState
): (ResponseEnvelope<*>?) -> Unit {
    override fun invoke(envelope: ResponseEnvelope<*>?) {
        if (envelope?.isSuccess == true) {
            controller.mView?.activity.get()?.let {
                NfcWriteCompleteActivity.start(
                    it,
                    state.showTagConfirmation
                )
            }
        }
        // Runs whether the write succeeded, failed, returned null or found no activity.
        controller.mWritingState = null
    }
}
