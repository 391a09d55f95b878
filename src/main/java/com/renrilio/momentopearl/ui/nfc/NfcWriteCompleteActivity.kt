/*
 * Shows the screen that follows a tag write. The confirmation extra, default true, decides whether
 * the phone group is shown and whether scans are handled. When they are, each detected tag's
 * latest record is fetched behind a wait dialog. The screen then opens PlaybackActivity with that
 * record and finishes, or shows the error message or an empty-scan text. start is the way to
 * launch it with that extra.
 */
package com.renrilio.momentopearl.ui.nfc

import android.content.Intent
import android.os.Bundle
import androidx.constraintlayout.widget.Group
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.data.GemManager
import com.renrilio.momentopearl.ui.base.BaseActivity
import com.renrilio.momentopearl.ui.playback.PlaybackActivity
import com.renrilio.momentopearl.util.safeDismiss
import com.renrilio.momentopearl.util.showFailure
import com.renrilio.momentopearl.util.showIf
import com.renrilio.momentopearl.util.showWaitDialog
import kotlinx.coroutines.launch

class NfcWriteCompleteActivity : BaseActivity() {
    override val mContentResId: Int = R.layout.activity_nfc_write_complete

    override fun onTagDetected(tagId: String) {
        // With confirmation off, detected tags are ignored entirely.
        if (!mShowConfirmation) {
            return
        }

        // Set by the wait dialog's callback so a result arriving after cancellation is dropped.
        var isCancelled = false

        launch {
            if (isFinishing) {
                return@launch
            }

            val dialog = showWaitDialog { isCancelled = true }
            val result = GemManager.getGemLatestRecord(tagId)
            dialog.safeDismiss()

            // Both a cancelled dialog and a closing activity discard the fetched result.
            if (isCancelled || isFinishing) {
                return@launch
            }

            val record = result?.record
            // A null result or null record is a failure; a null result falls back to the
            // empty-scan text.
            if (record == null) {
                showFailure(
                    result?.errorMessage
                        ?: getString(R.string.nfc_write_complete_scan_empty)
                )
                return@launch
            }

            PlaybackActivity.start(this@NfcWriteCompleteActivity, listOf(record))
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra means the confirmation is shown.
        val showConfirmation = intent.getBooleanExtra(ARG_SHOW_CONFIRMATION, true)
        findViewById<Group>(R.id.phone).showIf(showConfirmation)
        mShowConfirmation = showConfirmation
    }

    private var mShowConfirmation: Boolean = false

    companion object {
        fun start(activity: BaseActivity, showConfirmation: Boolean) {
            activity.startActivity(
                Intent(activity, NfcWriteCompleteActivity::class.java)
                    .putExtra(ARG_SHOW_CONFIRMATION, showConfirmation)
            )
        }

        private const val ARG_SHOW_CONFIRMATION: String =
            "show confirmation"
    }
}
