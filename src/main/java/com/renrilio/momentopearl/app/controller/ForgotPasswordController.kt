/*
 * Runs a Cognito password reset. resetPassword checks the email address and starts the request. A
 * single shared handler receives the callbacks, stores the continuation, and passes each event to
 * whichever controller was last attached. updatePassword puts the code and new password on that
 * stored continuation and resumes it. On success, the credentials are saved and the activity
 * finishes. The login, continuation and current instance live in the companion, so they are shared
 * across controller instances; onAttach must run for this instance to receive callbacks.
 */
package com.renrilio.momentopearl.app.controller

import android.content.Intent
import android.util.Patterns
import android.widget.Toast
import com.amazonaws.AmazonClientException
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler
import com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.ui.MainActivity
import com.renrilio.momentopearl.ui.SignupActivity
import com.renrilio.momentopearl.ui.base.BaseActivity
import com.renrilio.momentopearl.util.Config
import com.renrilio.momentopearl.util.get
import com.renrilio.momentopearl.util.helper.AuthHelper
import java.lang.ref.WeakReference
import java.net.UnknownHostException

class ForgotPasswordController : BaseController<ForgotPasswordController.IView>() {
    interface IView : BaseController.IView {
        fun showProgress()
        fun hideProgress()
        fun onCodeReceived(code: String)
        fun queryCode()
        fun onInvalidCode()
        fun onUserNotFound()
        fun onNetworkError()
        fun showFailure()
    }

    @Deprecated("")
    private companion object {
        @Deprecated("")
        var sLogin: String? = null

        @Deprecated("")
        val sForgotPasswordResult = object : ForgotPasswordHandler {
            override fun onSuccess() {
                sCurrentInstance?.get()?.onResetComplete()
            }

            override fun onFailure(exception: Exception) {
                sCurrentInstance?.get()?.onResetFailed(exception)
            }

            override fun getResetCode(continuation: ForgotPasswordContinuation) {
                sContinuation = continuation
                sCurrentInstance?.get()?.onCodeRequested()
            }
        }

        @Deprecated("")
        var sContinuation: ForgotPasswordContinuation? = null

        @Deprecated("")
        var sCurrentInstance: WeakReference<ForgotPasswordController>? = null
    }

    /**
     * Unlike the shared state, this is held per instance, so onResetComplete only has it if the
     * callback reaches the controller that called updatePassword.
     */
    private lateinit var mNewPassword: String

    private fun onResetComplete() {
        mView?.let {
            it.hideProgress()
            // sLogin is the address the code was requested for. mNewPassword is set in
            // updatePassword before the task continues.
            Config.saveCreds(SignupActivity.Prepop(sLogin!!, mNewPassword))
            it.activity.get()?.finishOk()
            // Clearing both means a later attach that carries a reset code shows failure, because
            // no continuation is left.
            sLogin = null
            sContinuation = null
        }
    }

    private fun onResetFailed(e: Exception) {
        mView?.hideProgress()
        when (e) {
            is CodeMismatchException -> mView?.onInvalidCode()
            is UserNotFoundException -> mView?.onUserNotFound()
            is AmazonClientException -> {
                // A failed host lookup is treated as having no network. Any other client error is
                // shown as a generic failure.
                if (e.cause is UnknownHostException) {
                    mView?.onNetworkError()
                } else {
                    mView?.showFailure()
                }
            }
            else -> mView?.showFailure()
        }
    }

    private fun onCodeRequested() {
        mView?.hideProgress()
        mView?.queryCode()
    }

    fun resetPassword(login: String) {
        mView?.let { view ->
            if (login.isBlank()) {
                // A blank login is ignored without any message.
                return
            }
            if (!Patterns.EMAIL_ADDRESS.matcher(login).matches()) {
                Toast.makeText(
                        view.activity,
                        R.string.invalid_email_message, Toast.LENGTH_SHORT
                ).show()
                return
            }
            view.showProgress()
            // Stored for onResetComplete, which saves it with the new password.
            sLogin = login
            val userAttr = CognitoUserAttributes()
            userAttr.addAttribute("email", login)
            val user = AuthHelper.getUser(login)
            user.forgotPasswordInBackground(sForgotPasswordResult)
        }
    }

    fun updatePassword(code: String, newPassword: String) {
        mView?.let {
            // Nothing happens without a continuation from getResetCode. A blank code or empty
            // password is ignored silently, and the password is only checked for emptiness.
            if (code.isNotBlank() && newPassword.isNotEmpty() &&
                    sContinuation != null
            ) {
                it.showProgress()
                mNewPassword = newPassword
                sContinuation!!.setVerificationCode(code)
                sContinuation!!.setPassword(newPassword)
                sContinuation!!.continueTask()
            }
        }
    }

    override fun onAttach(view: IView) {
        // Makes this instance the target for all later handler callbacks.
        sCurrentInstance = WeakReference(this)
        with(view.activity) {
            intent.getStringExtra("login")?.let {
                sLogin = it
            }
            intent.getStringExtra("reset password code")?.let {
                // A code with no stored continuation, for example after a completed reset cleared
                // it, or an empty code, is reported as a failure.
                if (sContinuation == null || it.isEmpty()) {
                    view.showFailure()
                } else {
                    view.onCodeReceived(it)
                }
            }
            // A deep link carrying a code query parameter restarts MainActivity with CLEAR_TOP,
            // passes the code as the reset code extra, and closes this activity.
            intent.data?.getQueryParameter("code")?.let {
                startActivity(Intent(this@with, MainActivity::class.java)
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("reset password code", it)
                )
                finish()
            }
        }
    }
}
