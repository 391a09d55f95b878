/*
 * Collects a login, its confirmation and a password, optionally prefilled from a Prepop extra, and
 * hands them to SignupController once the terms of service have been accepted. The controller
 * reports back through the IView object, whose callbacks show failure messages and open or close a
 * wait dialog. The controller is attached at the end of onCreate and detached in onDestroy, so its
 * callbacks reach this screen only while it exists.
 */
package com.renrilio.momentopearl.ui

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.controller.SignupController
import com.renrilio.momentopearl.ui.base.BaseActivity
import com.renrilio.momentopearl.ui.widget.PasswordEye
import com.renrilio.momentopearl.util.Util
import com.renrilio.momentopearl.util.helper.asExtra
import com.renrilio.momentopearl.util.helper.getPrepop
import com.renrilio.momentopearl.util.onClick
import com.renrilio.momentopearl.util.showFailure
import com.renrilio.momentopearl.util.showWaitDialog
import kotlinx.android.synthetic.main.activity_signup.*
import java.io.Serializable

class SignupActivity : BaseActivity() {
    override val mContentResId = R.layout.activity_signup

    private val mController = SignupController()

    /**
     * The controller calls into this object; mDialog holds the one wait dialog, so hideProgress
     * closes exactly the dialog that showProgress opened.
     */
    private val mControllerLink = object : SignupController.IView {
        private var mDialog: AlertDialog? = null

        override val activity: SignupActivity
            get() = this@SignupActivity

        override fun onUserExists() {
            showFailure(R.string.signup_message_user_exists)
        }

        override fun onSignupFailed() {
            showFailure(R.string.signup_message_signup_failed)
        }

        override fun onNetworkError() {
            showFailure(R.string.network_error_message)
        }

        override fun showProgress() {
            mDialog = showWaitDialog(R.string.signup_message_progress)
        }

        override fun hideProgress() {
            mDialog?.cancel()
            // Clearing the reference makes a second hideProgress do nothing instead of cancelling
            // a stale dialog.
            mDialog = null
        }
    }

    /**
     * Serializable so it can travel in the launching Intent and be read back with getPrepop in
     * onCreate.
     */
    class Prepop(
        val login: String?,
        val password: String?
    ): Serializable

    companion object {
        /**
         * Because it lives in the companion object, acceptance is shared by every instance of this
         * screen for the life of the process, and this code does not save it.
         */
        var acceptedTos = false

        fun start(activity: BaseActivity, prepop: Prepop?, callback: (Int, Intent?) -> Unit): Boolean {
            val extra = prepop.asExtra()
            return activity.sarManager.start(SignupActivity::class.java, extra, callback)
        }
    }

    /**
     * Sends the raw text of all three fields; no check that login and confirmation match is made
     * here.
     */
    private fun proceedSignup() {
        val login = input_login.text.toString()
        val loginConfirm = input_login_confirm.text.toString()
        val password = input_password.text.toString()
        mController.signup(login, loginConfirm, password)
    }

    private fun showAcceptTos(accept: () -> Unit) {
        AlertDialog.Builder(this)
            .setMessage(R.string.signup_message_accept_tos_message)
            .setNeutralButton(R.string.signup_message_accept_tos_read_button) { _, _ ->
                Util.openUrl(this, getString(R.string.url_tos))
            }
            .setPositiveButton(R.string.signup_message_accept_tos_agree_button) { _, _ ->
                accept()
            }
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val prepop : Prepop? = intent.getPrepop()
        if (prepop != null) {
            Util.runUiLater {
                input_login.setText(prepop.login)
                input_password.setText(prepop.password)
                // Selecting the prefilled login lets the user replace it just by typing.
                input_login.selectAll()
            }
        }

        PasswordEye(input_password, password_eye)
        // Pressing Done on the password keyboard runs the same path as tapping continue; returning
        // true marks the action as handled.
        input_password.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                continue_button.performClick()
                true
            } else {
                false
            }
        }

        continue_button.onClick {
            Util.hideKeyboard(input_login)
            // On the first tap in a process the terms dialog appears; only its agree button sets
            // the flag and continues, while reading the terms or dismissing the dialog leaves the
            // flag false.
            if (acceptedTos) {
                proceedSignup()
            } else {
                showAcceptTos {
                    acceptedTos = true
                    proceedSignup()
                }
            }
        }

        mController.attach(mControllerLink)
    }

    override fun onDestroy() {
        super.onDestroy()
        mController.detach()
    }
}
