/*
 * Drives a login screen: it checks the typed credentials, then runs sign-in with either the
 * Cognito or the Facebook provider through a lazily created SignInManager. Outcomes come back
 * through mResultHandler, which reports errors to the attached view, or sets a result on the
 * view's activity and finishes it. It can also prefill the email from a Google account, asking for
 * contacts permission first when needed. The host screen must forward onActivityResult and
 * onRequestPermissionsResult so that sign-in and the permission flow can complete.
 */
package com.renrilio.momentopearl.app.controller

import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Toast

import com.amazonaws.AbortedException
import com.amazonaws.mobile.auth.core.IdentityProvider
import com.amazonaws.mobile.auth.core.SignInResultHandler
import com.amazonaws.mobile.auth.core.signin.SignInManager
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException
import com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.provider.CognitoLoginProvider
import com.renrilio.momentopearl.app.provider.FacebookLoginProvider
import com.renrilio.momentopearl.ui.SignupActivity
import com.renrilio.momentopearl.ui.base.BaseActivity
import com.renrilio.momentopearl.util.AnswerButton
import com.renrilio.momentopearl.util.CancelAnswerButton
import com.renrilio.momentopearl.util.Config
import com.renrilio.momentopearl.util.ConfirmDialog
import com.renrilio.momentopearl.util.Util
import com.renrilio.momentopearl.util.get
import com.renrilio.momentopearl.util.helper.AuthHelper
import com.renrilio.momentopearl.util.helper.getPrepop
import com.renrilio.momentopearl.util.helper.setPrepop

import java.net.UnknownHostException

class LoginController : BaseController<LoginController.IView>() {

    /**
     * Request code passed to requestContactsPermission and matched in onRequestPermissionsResult;
     * results for any other code are ignored.
     */
    private val REQUEST_CONTACTS_PERMISSION = 1

    interface IView: BaseController.IView {
        fun fillPrepop(prepop: SignupActivity.Prepop)

        fun showProgress()
        fun hideProgress()

        fun onUserNotFound()
        fun onInvalidPassword()
        fun onNetworkError()
        fun onOtherError(ex: Exception?)

        fun requestContactsPermission(requestCode: Int)
        fun autoLogin()
    }

    /**
     * Created by getSignInManager and nulled by clearSignInManager, so an attempt made after a
     * success or an error starts with a new manager.
     */
    private var mSignInManager: SignInManager? = null
    /**
     * Set only by signin once validation passes, and read back by onVerificationRequired.
     */
    private lateinit var mLogin: String
    private lateinit var mPassword: String

    /**
     * Every manager that getSignInManager creates gets this same handler, so each callback checks
     * mView in case the view has gone.
     */
    private val mResultHandler = object : SignInResultHandler {
        override fun onSuccess(provider: IdentityProvider?) {
            clearSignInManager()
            Util.resetAmazon()
            Config.removeCreds()
            mView?:return
            mView!!.hideProgress()
            // If the activity reference is already cleared, no result is set and nothing finishes.
            mView!!.activity.get()?.let {
                it.setResult(AuthHelper.RESULT_LOGGED_IN)
                it.finish()
            }
        }

        override fun onError(ex: Exception?) {
            clearSignInManager()

            mView?.hideProgress()
            // An AbortedException returns quietly after progress is hidden. Otherwise the order
            // is: user not found, wrong password, then a cause of UnknownHostException as a
            // network error, and anything else, including null, goes to onOtherError.
            when (ex) {
                is AbortedException -> return
                is UserNotFoundException -> mView?.onUserNotFound()
                is NotAuthorizedException -> mView?.onInvalidPassword()
                else -> if (ex?.cause is UnknownHostException) {
                    mView?.onNetworkError()
                } else {
                    mView?.onOtherError(ex)
                }
            }
        }
        // Unlike onSuccess and onError, this keeps the current sign-in manager.
        override fun onVerificationRequired(details: CognitoUserCodeDeliveryDetails) {
            mView ?: return
            mView!!.hideProgress()
            mView!!.activity.get()?.let {
                val intent = Intent()
                // The typed login and password go back to the caller so it can prefill them.
                it.setResult(AuthHelper.RESULT_VERIFICATION_REQUIRED, intent.setPrepop(SignupActivity.Prepop(mLogin, mPassword)))
                it.finish()
            }
        }
    }

    /**
     * Fills the view only when a Google account email is found, and leaves the password empty.
     */
    private fun insertGappsEmailChecked() {
        Util.getGoogleAccountEmail()?.let {
            mView?.fillPrepop(SignupActivity.Prepop(it, ""))
        }
    }

    /**
     * Goes one of three ways: with the permission held it fills at once; when an explanation is
     * due it shows a dialog whose Continue button makes the request and whose Cancel button does
     * nothing; otherwise it asks at once.
     */
    private fun tryInsertGappsEmail(activity: BaseActivity) {
        if (Util.hasReadContactsPermission(activity)) {
            insertGappsEmailChecked()
            return
        }
        if (Config.shouldExplainContactsPermission()) {
            // The flag is cleared before the dialog is shown, so the explanation is not offered
            // again even if the dialog is cancelled.
            Config.dontExplainContactsPermission()
            ConfirmDialog(activity)
                    .title(R.string.signup_message_permission_explanation)
                    .button(AnswerButton(R.string.action_continue) {
                        mView?.requestContactsPermission(REQUEST_CONTACTS_PERMISSION)
                    })
                    .button(CancelAnswerButton())
                    .show()
            return
        }
        mView?.requestContactsPermission(REQUEST_CONTACTS_PERMISSION)
    }

    private fun getSignInManager(): SignInManager {
        if (mSignInManager == null) {
            mSignInManager = SignInManager.create()
            mSignInManager!!.setProviderResultsHandler(mResultHandler)
        }
        return mSignInManager!!
    }

    private fun clearSignInManager() {
        SignInManager.dispose()
        mSignInManager = null
    }

    /**
     * Checks in order: a blank login returns without a message, then an empty password or one
     * shorter than 6 characters shows a toast. For example, "abc12" has 5 characters and is
     * rejected, while "abc123" passes.
     */
    fun signin(login: String, password: String) {
        mView ?: return
        if (login.isBlank()) {
            return
        }
        if (password.isEmpty()) {
            Toast.makeText(mView!!.activity, R.string.signin_message_empty_password, Toast.LENGTH_SHORT).show()
            return
        }
        if (password.length < 6) {
            Toast.makeText(mView!!.activity, R.string.signin_message_short_password, Toast.LENGTH_SHORT).show()
            return
        }
        // Stored before the provider runs, so that onVerificationRequired can hand them back as a
        // prepop.
        mLogin = login
        mPassword = password
        mView!!.showProgress()
        val params = mapOf("login" to mLogin, "password" to mPassword)
        getSignInManager().runProvider(mView!!.activity, CognitoLoginProvider::class.java, params)
    }

    fun signinWithFacebook() {
        mView ?: return
        mView!!.showProgress()
        // The Facebook provider gets no parameters.
        getSignInManager().runProvider(mView!!.activity, FacebookLoginProvider::class.java, null)
    }

    /**
     * A prepop on the launching intent fills the form and starts autoLogin; without one, nothing
     * happens.
     */
    override fun onAttach(view: IView) {
        val prepop = view.activity.intent.getPrepop()
        prepop?.let {
            view.fillPrepop(it)
            view.autoLogin()
        }
    }

    fun insertGappsEmail() = mView?.activity.get()?.let {
        tryInsertGappsEmail(it)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Creates a manager if none exists, so every result is forwarded.
        getSignInManager().handleActivityResult(requestCode, resultCode, data)
    }

    fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
        when(requestCode) {
            REQUEST_CONTACTS_PERMISSION -> {
                // An empty array, as when the request is cancelled, gives null and fills nothing.
                if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) insertGappsEmailChecked()
            }
        }
    }

}
