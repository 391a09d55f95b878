/*
 * Runs the screen that copies a gem onto a scanned tag. onCreate reads the gem ID from the "tag
 * ID" extra and fills the hint. It then attaches CopyGemController through mControllerLink, and
 * onDestroy detaches it. Each detected tag ID is forwarded together with that gem ID. The link
 * lets the controller open and close a wait dialog and ask whether one is showing.
 */
package com.renrilio.momentopearl.ui.nfc

import android.app.AlertDialog
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.controller.CopyGemController
import com.renrilio.momentopearl.ui.base.BaseActivity
import com.renrilio.momentopearl.util.onClick
import com.renrilio.momentopearl.util.safeDismiss
import com.renrilio.momentopearl.util.show
import com.renrilio.momentopearl.util.showFailure
import com.renrilio.momentopearl.util.showWaitDialog

class NfcCopyGemActivity : BaseActivity() {
    override val mContentResId: Int = R.layout.activity_copy_gem

    /**
     * mGemId is assigned in onCreate before the controller is attached.
     */
    override fun onTagDetected(tagId: String) = mController.onTagDetected(mGemId, tagId)

    private lateinit var mGemId: String
    private val mController: CopyGemController = CopyGemController()
    private val mControllerLink = object : CopyGemController.IView {

        override val activity: NfcCopyGemActivity get() = this@NfcCopyGemActivity

        // A non-null dialog reference counts as progress. hideProgress or the wait-dialog callback
        // clears it.
        override fun isInProgress(): Boolean = mDialog != null

        override fun showProgress() {
            // The lambda resets mDialog when showWaitDialog invokes it, so isInProgress turns
            // false again.
            mDialog =
                this@NfcCopyGemActivity.showWaitDialog { mDialog = null }
        }

        override fun hideProgress() {
            mDialog.safeDismiss()
            // Clearing the reference after dismissing makes isInProgress report false.
            mDialog = null
        }

        private var mDialog: AlertDialog? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val gemId = intent.getStringExtra("tag ID")
        // Without a gem ID the screen reports failure and closes. Returning here skips the mGemId
        // assignment and the controller attach.
        if (gemId == null) {
            showFailure()
            finish()
            return
        }

        mGemId = gemId

        // The hint falls back to the raw gem ID when no name extra is given.
        val name = intent.getStringExtra("name") ?: mGemId
        findViewById<TextView>(R.id.hint).text =
            getString(R.string.copy_gem_hint, name)

        // Lets builds without NFC hardware simulate a detected tag.
        if (resources.getBoolean(R.bool.nfc_emulate_write)) {
            findViewById<Button>(R.id.debug_write).show()
            findViewById<Button>(R.id.debug_write).onClick {
                // A fixed tag ID is sent through the normal detection path.
                onTagDetected("G~iTw~_cxE")
            }
        }
        // Attaching happens last, once mGemId and the views are ready.
        mController.attach(mControllerLink)
    }

    override fun onDestroy() {
        super.onDestroy()
        mController.detach()
    }
}
