package com.renrilio.momentopearl.app.controller

import android.content.Intent
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.ui.MainActivity
import com.renrilio.momentopearl.util.ConfirmDialog
import com.renrilio.momentopearl.util.NoAnswerButton
import com.renrilio.momentopearl.util.YesAnswerButton
import com.renrilio.momentopearl.util.get
import com.renrilio.momentopearl.util.helper.AuthHelper
import com.renrilio.momentopearl.util.showFailure

// Controller for account confirmation
class ConfirmAccountController : BaseController<ConfirmAccountController.IView>() {

    // Base interface that declares methods that must implement activity to interact with this controller

    /** Implements interface that contains methods to interact with view (activity for this controller) */
    interface IView : BaseController.IView {
        /** Notifies code resend result */
        fun onCodeResent(success: Boolean)
        /** Run confirmation code that came from intent */
        fun runCode(code: String)
        /** Shows progress to indicate some background process */
        fun showProgress()
        /** Hides progress to indicate some background process */
        fun hideProgress()
    }

    // Data

    private lateinit var mLogin: String

    fun resendCode() {
        val present = mView ?: return
        // Resend confirmation code after user confirms
        ConfirmDialog(present.activity)
                .title(R.string.confirm_message_confirm_resend)
                .button(YesAnswerButton {
                    // The view is looked up again because the dialog answer can arrive after the
                    // controller was detached.
                    mView?.apply {
                        showProgress()
                        AuthHelper.getUser(mLogin).resendConfirmationCodeInBackground(mResentResult)
                    }
                })
                .button(NoAnswerButton())
                .show()
    }

    fun confirm(code: String) {
        mView?.apply {
            showProgress()
        }
        // The second argument, true, forces creation of the alias.
        AuthHelper.getUser(mLogin).confirmSignUpInBackground(code, true, mConfirmResult)
    }

    private val mResentResult = object : VerificationHandler {
        override fun onSuccess(verificationCodeDeliveryMedium: CognitoUserCodeDeliveryDetails?) {
            mView?.onCodeResent(true)
        }

        override fun onFailure(exception: Exception?) {
            mView?.onCodeResent(false)
        }
    }

    private val mConfirmResult = object : GenericHandler {
        override fun onSuccess() {
            // Results arrive in the background and may come after detach; with no view attached,
            // nothing is shown.
            val present = mView ?: return
            present.hideProgress()
            present.activity.get()?.finishOk()
        }

        override fun onFailure(exception: Exception?) {
            val present = mView ?: return
            present.hideProgress()
            present.activity.get()?.let { it.showFailure(R.string.confirm_message_invalid_code) }
        }
    }

    override fun onAttach(view: IView) {
        val intent = view.activity.intent
        // Check if the intent came from a link carrying the code
        val link = intent.data
        // A link carrying a code is forwarded to MainActivity with the code as the "confirmation
        // code" extra. This activity finishes without reading the login.
        link?.getQueryParameter("code")?.let {
            // Prepare proper intent
            val mainIntent = Intent(view.activity, MainActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            mainIntent.putExtra("confirmation code", it)
            // Switch to application
            view.activity.startActivity(mainIntent)
            view.activity.finish()
            return
        }
        // Otherwise check if intent has code info
        mLogin = intent.getStringExtra("login") ?: ""
        intent.getStringExtra("confirmation code")?.let {
            view.runCode(it)
        }
    }

}
