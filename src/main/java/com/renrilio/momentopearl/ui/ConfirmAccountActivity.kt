/*
 * Screen for entering an account confirmation code, driven by ConfirmAccountController through the
 * IView object attached to it. Input from the form goes to the controller's confirm and
 * resendCode. The controller calls back to show or hide a wait dialog, report a resend, or inject
 * a code to run. The form starts hidden behind an email hint and is revealed either manually or by
 * runCode. The controller is attached last in onCreate and detached in onDestroy.
 */
package com.renrilio.momentopearl.ui

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.controller.ConfirmAccountController
import com.renrilio.momentopearl.ui.base.BaseActivity
import com.renrilio.momentopearl.util.Util
import com.renrilio.momentopearl.util.onClick
import com.renrilio.momentopearl.util.showFailure
import com.renrilio.momentopearl.util.showIf
import com.renrilio.momentopearl.util.showWaitDialog
import com.google.android.material.textfield.TextInputEditText

class ConfirmAccountActivity : BaseActivity() {
    companion object {
        fun start(activity: BaseActivity, code: String?, login: String?, callback: (Int, Intent?) -> Unit): Boolean =
            activity.sarManager.start(
                ConfirmAccountActivity::class.java,
                mapOf(
                    "login" to login,
                    "confirmation code" to code
                ),
                callback
            )
    }

    override val mContentResId = R.layout.activity_confirm_account

    private val mController = ConfirmAccountController()
    /**
     * Set after a successful resend; it keeps the resend hint hidden for the rest of this activity
     * instance's life.
     */
    private var mCodeResent = false

    private val mControllerLink = object : ConfirmAccountController.IView {
        override val activity: ConfirmAccountActivity get() = this@ConfirmAccountActivity

        override fun showProgress() {
            mDialog = showWaitDialog()
        }

        // Does nothing to the UI when no dialog is held.
        override fun hideProgress() {
            mDialog?.cancel()
            mDialog = null
        }

        override fun onCodeResent(success: Boolean) {
            hideProgress()
            if (success) {
                mCodeResent = true
                // Returns to the email-hint view; when the form is reopened, the resend hint stays
                // hidden.
                showInputForm(false)
            } else
                showFailure(R.string.confirm_message_resend_failed)
        }

        override fun runCode(code: String) {
            showInputForm(true)
            findViewById<TextInputEditText>(R.id.input_code).setText(code)

            // Fires the same click listener a user tap would, so the code passes through the empty
            // check and into confirm.
            findViewById<Button>(R.id.primary_button).performClick()
        }

        private var mDialog: AlertDialog? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val manualButton = findViewById<Button>(R.id.manual_button)
        manualButton.onClick { showInputForm(true) }

        val proceedButton = findViewById<Button>(R.id.primary_button)
        proceedButton.onClick {
            val code = findViewById<TextInputEditText>(R.id.input_code).text.toString()
            if (code.isNotEmpty())
                mController.confirm(code)
        }

        val resendHint = findViewById<TextView>(R.id.resend_hint)
        resendHint.onClick(mController::resendCode)

        // Attached after the listeners exist, so a runCode callback finds the primary button
        // already wired.
        mController.attach(mControllerLink)
    }

    override fun onDestroy() {
        super.onDestroy()

        mController.detach()

        Util.runUi {
            val input = findViewById<TextInputEditText>(R.id.input_code)
            Util.hideKeyboard(input)
        }
    }

    private fun showInputForm(show: Boolean) {
        findViewById<TextView>(R.id.email_hint).showIf(!show)
        findViewById<Button>(R.id.manual_button).showIf(!show)

        findViewById<FrameLayout>(R.id.input_frame).showIf(show)
        // The resend hint appears with the form only until a resend has succeeded.
        findViewById<TextView>(R.id.resend_hint).showIf(show && !mCodeResent)
        findViewById<Button>(R.id.primary_button).showIf(show)

        if (show) {
            findViewById<TextInputEditText>(R.id.input_code).requestFocus()
            Util.showKeyboard(findViewById<TextInputEditText>(R.id.input_code))
        }
    }
}
