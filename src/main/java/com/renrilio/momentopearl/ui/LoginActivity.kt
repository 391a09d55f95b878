/*
 * Runs the sign-in screen: it reads the login and password fields and hands sign-in, Facebook
 * sign-in and Gmail suggestion work to a LoginController, which reports back through the IView
 * object held in mControllerLink. The controller is attached at the end of onCreate and detached
 * in onDestroy, and activity and permission results are passed on to it. Sign-up and
 * forgot-password requests are not handled here: the screen finishes with an AuthHelper result
 * code, so whoever launched it through start gets them in its callback.
 */
package com.renrilio.momentopearl.ui

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.Toast

import androidx.core.app.ActivityCompat

import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.controller.LoginController
import com.renrilio.momentopearl.ui.base.BaseActivity
import com.renrilio.momentopearl.ui.widget.PasswordEye
import com.renrilio.momentopearl.util.ConfirmDialog
import com.renrilio.momentopearl.util.Diagnostics
import com.renrilio.momentopearl.util.NoAnswerButton
import com.renrilio.momentopearl.util.Util
import com.renrilio.momentopearl.util.YesAnswerButton
import com.renrilio.momentopearl.util.helper.AuthHelper
import com.renrilio.momentopearl.util.helper.asExtra
import com.renrilio.momentopearl.util.helper.setPrepop
import com.renrilio.momentopearl.util.hide
import com.renrilio.momentopearl.util.onClick
import com.renrilio.momentopearl.util.show
import com.renrilio.momentopearl.util.showFailure
import com.renrilio.momentopearl.util.showWaitDialog
import kotlinx.android.synthetic.main.activity_login.*

class LoginActivity : BaseActivity() {
    companion object {
        /**
         * prepop defaults to null and becomes the launch extra through asExtra; the returned
         * Boolean is what sarManager.start reports, and callback receives the result code and data
         * this screen sets before finishing, such as RESULT_SIGNUP or RESULT_FORGOT_PASSWORD.
         */
        fun start(activity: BaseActivity, prepop: SignupActivity.Prepop? = null, callback: (Int, Intent?) -> Unit): Boolean {
            val extra = prepop.asExtra()
            return activity.sarManager.start(LoginActivity::class.java, extra, callback)
        }
    }
    override val mContentResId = R.layout.activity_login

    private val mController = LoginController()
    private val mControllerLink = object : LoginController.IView {
        // Holds the wait dialog from showProgress so hideProgress can cancel it; it is cleared
        // afterwards, so a second hideProgress does nothing.
        private var mDialog: AlertDialog? = null

        override val activity get() = this@LoginActivity

        override fun onInvalidPassword() {
            showFailure(R.string.signin_message_invalid_password)
        }

        override fun onUserNotFound() {
            // The sign-up button is captured now and clicked when the user agrees
            val signupButton = signup_button
            // Yes runs the sign-up button's listener, which sends the typed login and password
            // back with RESULT_SIGNUP and finishes the screen.
            ConfirmDialog(this@LoginActivity)
                    .title(R.string.signin_message_signup_prompt)
                    .button(YesAnswerButton { signupButton.performClick() })
                    .button(NoAnswerButton())
                    .show()
        }

        override fun onNetworkError() {
            Toast.makeText(this@LoginActivity, R.string.network_error_message, Toast.LENGTH_SHORT).show()
        }

        override fun onOtherError(ex: Exception?) {
            // The message falls back from localizedMessage to message to "?", so a null exception
            // logs "(null) \"?\""; only the cause is passed on as the throwable.
            Diagnostics.failure("LoginActivity", "Other exception on login: (${ex?.javaClass?.simpleName}) \"${ex?.localizedMessage ?: ex?.message ?: "?"}\"", ex?.cause)
            showFailure()
        }

        override fun showProgress() {
            mDialog = showWaitDialog()
        }

        override fun hideProgress() {
            mDialog?.cancel()
            mDialog = null
        }

        override fun fillPrepop(prepop: SignupActivity.Prepop) {
            Util.runUi {
                input_login.setText(prepop.login)
                input_password.setText(prepop.password)
                // Selecting the login text after filling lets the next keystrokes replace it.
                input_login.selectAll()
            }
        }

        override fun autoLogin() {
            Util.runUi {
                // The click runs the continue listener set last in onCreate, so it signs in with
                // whatever is in the fields, for example the values fillPrepop put there.
                continue_button.performClick()
            }
        }

        override fun requestContactsPermission(requestCode: Int) {
            ActivityCompat.requestPermissions(this@LoginActivity, arrayOf(Manifest.permission.GET_ACCOUNTS), requestCode)
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With the enable_fb flag off, the alternative sign-in views are hidden, though the
        // Facebook button still gets its listener below.
        if (!resources.getBoolean(R.bool.enable_fb)) {
            alt_login_views.hide()
        }
        continue_button.setOnClickListener(onClick {
            val login = input_login.text.toString()
            val password = input_password.text.toString()
            mController.signin(login, password)
        })

        signup_button.setOnClickListener(onClick {
            val login = input_login.text.toString()
            val password = input_password.text.toString()
            if (login.isEmpty() && password.isEmpty()) {
                // With both fields empty no prefill extra is attached.
                setResult(AuthHelper.RESULT_SIGNUP)
            } else {
                // One non-empty field is enough: login "ann" with an empty password gives
                // Prepop("ann", "").
                val prepop = SignupActivity.Prepop(login, password)
                setResult(AuthHelper.RESULT_SIGNUP, Intent().setPrepop(prepop))
            }
            finish()
        })
        forgot_button.setOnClickListener(onClick {
            val login = input_login.text.toString()
            val data = Intent().putExtra("login", login)
            // The typed login goes under the "login" extra, which may be empty.
            setResult(AuthHelper.RESULT_FORGOT_PASSWORD, data)
            finish()
        })

        // Only when Util.hasGapps returns true is the Gmail suggestion shown and given a listener.
        if (Util.hasGapps()) {
            suggest_gmail.show()
            suggest_gmail.setOnClickListener(onClick {
                mController.insertGappsEmail()
            })
        }

        PasswordEye(input_password, password_eye)

        // Done on the password keyboard clicks continue and returns true to consume the action;
        // any other action returns false and is left to default handling.
        input_password.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_DONE) {
                continue_button.performClick()
                true
            } else {
                false
            }
        }

        // A view keeps one click listener, so this one replaces the listener set above; it is what
        // the Done key and autoLogin trigger, and it hides the keyboard before signing in.
        continue_button.setOnClickListener(onClick {
            Util.hideKeyboard(input_login)
            mController.signin(input_login.text.toString(), input_password.text.toString())
        })

        login_fb_button.setOnClickListener(onClick {
            Util.hideKeyboard(input_login)
            mController.signinWithFacebook()
        })

        // Attached after every listener is set, so callbacks such as autoLogin find the buttons
        // wired.
        mController.attach(mControllerLink)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with attach in onCreate.
        mController.detach()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result goes to the controller with its request code unchanged, so the controller
        // decides which ones it handles.
        mController.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // Only the request code and grant results are forwarded; the permission names are dropped.
        // This answers requests made through requestContactsPermission.
        mController.onRequestPermissionsResult(requestCode, grantResults)
    }
}
