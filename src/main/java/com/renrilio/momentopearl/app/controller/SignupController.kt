/*
 * Validates a sign-up form, then registers the email and password through AuthHelper, whose
 * asynchronous outcome arrives in mSignupResult. On success, the activity finishes with a result
 * code that says whether the account is already confirmed or still needs verification, and passes
 * the login and password back as prepop data. Failures map to view callbacks. signup must store
 * mLogin and mPassword before the request, because the success paths read these lateinit fields.
 */
package com.renrilio.momentopearl.app.controller

import android.content.Intent
import android.util.Patterns
import android.widget.Toast
import com.amazonaws.AmazonClientException
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler
import com.amazonaws.services.cognitoidentityprovider.model.SignUpResult
import com.amazonaws.services.cognitoidentityprovider.model.UsernameExistsException
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.ui.SignupActivity
import com.renrilio.momentopearl.util.get
import com.renrilio.momentopearl.util.helper.AuthHelper
import com.renrilio.momentopearl.util.helper.setPrepop
import java.net.UnknownHostException
import java.util.Locale

class SignupController : BaseController<SignupController.IView>() {
    interface IView : BaseController.IView {
        fun showProgress()
        fun hideProgress()
        fun onUserExists()
        fun onSignupFailed()
        fun onNetworkError()
    }

    /**
     * Assigned only in signup's final branch, just before AuthHelper.signup is called.
     */
    private lateinit var mLogin: String
    private lateinit var mPassword: String

    private val mSignupResult = object : SignUpHandler {
        override fun onSuccess(user: CognitoUser?, signUpResult: SignUpResult) {
            mView?.hideProgress()
            // The confirmation flag alone chooses between the two result codes; both finish the
            // activity with the same prepop data.
            if (signUpResult.isUserConfirmed)
                onSignupSuccess()
            else
                onVerificationRequired()
        }

        override fun onFailure(exception: Exception?) {
            mView?.hideProgress()
            // A taken email goes to onUserExists. A client error caused by UnknownHostException,
            // as when the host cannot be resolved offline, goes to onNetworkError. Anything else,
            // including a null exception, is a generic failure.
            when (exception) {
                is UsernameExistsException -> mView?.onUserExists()
                is AmazonClientException -> when (exception.cause) {
                    is UnknownHostException -> mView?.onNetworkError()
                    else -> mView?.onSignupFailed()
                }
                else -> mView?.onSignupFailed()
            }
        }
    }

    private fun onSignupSuccess() {
        // Nothing is set or finished when get() yields null.
        mView?.activity.get()?.apply {
            val prepop = SignupActivity.Prepop(mLogin, mPassword)
            // result code for a confirmed signup
            setResult(AuthHelper.RESULT_SIGNED_UP, Intent().setPrepop(prepop))
            finish()
        }
    }

    private fun onVerificationRequired() {
        mView?.activity.get()?.apply {
            val prepop = SignupActivity.Prepop(mLogin, mPassword)
            // result code for a signup that still needs verification
            setResult(AuthHelper.RESULT_VERIFICATION_REQUIRED, Intent().setPrepop(prepop))
            finish()
        }
    }

    fun signup(login: String, confirmLogin: String, password: String) {
        val context = mView ?: return

        // Lowercased only to compare the two emails case-insensitively; the login is sent and
        // stored as typed.
        val lower = login.lowercase(Locale.US)

        // A blank login returns silently, with no toast.
        if (login.isBlank())
            return

        if (!Patterns.EMAIL_ADDRESS.matcher(login).matches())
            Toast.makeText(context.activity, R.string.invalid_email_message, Toast.LENGTH_SHORT).show()
        else if (lower != confirmLogin.lowercase(Locale.US))
            Toast.makeText(context.activity, R.string.emails_mismatch_message, Toast.LENGTH_SHORT).show()
        else if (password.isEmpty())
            Toast.makeText(context.activity, R.string.signup_message_empty_password, Toast.LENGTH_SHORT).show()
        else if (password.length < 6)
            Toast.makeText(context.activity, R.string.signup_message_short_password, Toast.LENGTH_SHORT).show()
        else {
            // Shown before the asynchronous call; both onSuccess and onFailure hide it again.
            context.showProgress()
            mLogin = login
            mPassword = password
            val attributes = CognitoUserAttributes().apply { addAttribute("email", login) }
            AuthHelper.signup(login, password, attributes, mSignupResult)
        }
    }
}
