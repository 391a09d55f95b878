/*
 * Runs a two-stage password reset: the user first enters an email in send_code_frame, then a code
 * and a new password in update_password_frame. Button taps and the keyboard's Done action go to
 * ForgotPasswordController. The controller reports back through mControllerLink, which switches
 * between the two frames, opens and closes a wait dialog, and shows failure messages. The
 * controller is attached at the end of onCreate and detached in onDestroy. Optional intent extras
 * fill in the email and code fields in advance.
 */
package com.renrilio.momentopearl.ui

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.controller.ForgotPasswordController
import com.renrilio.momentopearl.ui.base.BaseActivity
import com.renrilio.momentopearl.ui.widget.PasswordEye
import com.renrilio.momentopearl.util.Util
import com.renrilio.momentopearl.util.hide
import com.renrilio.momentopearl.util.onClick
import com.renrilio.momentopearl.util.show
import com.renrilio.momentopearl.util.showFailure
import com.renrilio.momentopearl.util.showWaitDialog
import kotlinx.android.synthetic.main.activity_forgot_password.*

class ForgotPasswordActivity : BaseActivity() {

    override val mContentResId: Int
        get() = R.layout.activity_forgot_password
    // Created with the activity, but it only gets a view once attach runs at the end of onCreate.
    private val mController = ForgotPasswordController()

    // The controller drives the screen only through this object, which also owns the current wait
    // dialog.
    private val mControllerLink = object : ForgotPasswordController.IView {
        // Holds the open wait dialog, or null when none is showing.
        private var mDialog: AlertDialog? = null

        override val activity: ForgotPasswordActivity get() {
            return this@ForgotPasswordActivity
        }

        // Only switches the form; the code field keeps whatever the user or the launching extra
        // put there.
        override fun queryCode() {
            showNewPasswordForm()
        }

        // Also fills in the code and moves the keyboard to the password field, so the user only
        // types the new password.
        override fun onCodeReceived(code: String) {
            showNewPasswordForm()
            input_code.setText(code)
            Util.showKeyboard(input_password)
        }

        override fun showProgress() {
            this.mDialog = showWaitDialog()
        }

        // Does nothing when no dialog is open, which lets every failure callback call it
        // unconditionally.
        override fun hideProgress() {
            mDialog?.cancel()
            mDialog = null
        }

        // Each failure callback closes the wait dialog before showing its own message.
        override fun showFailure() {
            hideProgress()
            this@ForgotPasswordActivity.showFailure(R.string.failure_dialog_message)
        }

        override fun onInvalidCode() {
            hideProgress()
            this@ForgotPasswordActivity.showFailure(R.string.forgot_password_invalid_code_message)
        }

        override fun onUserNotFound() {
            hideProgress()
            this@ForgotPasswordActivity.showFailure(R.string.forgot_password_user_not_found)
        }

        override fun onNetworkError() {
            hideProgress()
            this@ForgotPasswordActivity.showFailure(R.string.network_error_message)
        }
    }

    // One-way switch from the email stage to the code and password stage.
    private fun showNewPasswordForm() {
        Util.hideKeyboard(input_email)
        send_code_frame.hide()
        update_password_frame.show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // selectAll makes any typed text replace the prefilled login.
        intent.getStringExtra("login")?.let { login ->
            Util.runUiLater {
                input_email.setText(login)
                input_email.selectAll()
            }
        }

        intent.getStringExtra("reset password code")?.let { code ->
            Util.runUiLater {
                input_code.setText(code)
            }
        }

        // Done on the keyboard takes the same path as tapping the button, and returning true
        // consumes the action.
        input_email.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    send_code_button.performClick()
                    return true
                }
                return false
            }
        })

        PasswordEye(input_password, password_eye)

        input_password.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    update_password_button.performClick()
                    return true
                }
                return false
            }
        })

        // The email is sent as typed, with no trimming or checks here.
        send_code_button.onClick {
            Util.hideKeyboard(input_email)
            val email = input_email.text.toString()
            mController.resetPassword(email)
        }

        update_password_button.onClick {
            Util.hideKeyboard(input_password)
            val code = input_code.text.toString()
            val password = input_password.text.toString()
            mController.updatePassword(code, password)
        }

        // Attached only after every listener is wired, so any callback the controller makes finds
        // the form ready.
        mController.attach(mControllerLink)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching stops the controller from calling back into a destroyed activity.
        mController.detach()
    }


    companion object {
        /**
         * Returns sarManager's result. A null email or code gives a null extra, which the ?.let in
         * onCreate skips, so that field stays empty.
         */
        fun start(
            activity: BaseActivity,
            email: String?,
            code: String?,
            callback: (resultCode: Int, data: Intent?) -> Unit
        ): Boolean {
            // Keys must match the extras read in onCreate
            val extras = mapOf(
                "login" to email,
                "reset password code" to code
            )
            return activity.sarManager.start(ForgotPasswordActivity::class.java, extras, callback)
        }
    }
}
