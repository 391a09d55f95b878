/*
 * Holds the Cognito user pool session shared by Cognito-based login providers, and answers token,
 * refresh and sign-out requests from it. Subclasses fill mLogin, mPassword and mSession during
 * sign-in. When the held session is not valid, the refresh methods ask AuthHelper.currentUser for
 * one synchronously through RefreshSessionAuthenticationHandler and read the handler's result
 * right after getSession returns.
 */
package com.renrilio.momentopearl.app.provider

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.App
import com.renrilio.momentopearl.util.helper.AuthHelper

abstract class BaseCognitoProvider : BaseLoginProvider() {
    protected var mLogin: String? = null
    protected var mPassword: String? = null
    protected var mSession: CognitoUserSession? = null
    private val mLoginKey = App.app().getString(R.string.aws_cognito_login)

    override fun getCognitoLoginKey() = mLoginKey

    /**
     * Null when no session is held; an expired session still yields its old ID token here, because
     * validity is not checked.
     */
    override fun getToken() = mSession?.idToken?.jwtToken

    override fun refreshUserSignInState(): Boolean {
        if (mSession?.isValid == true) return true
        val callback = RefreshSessionAuthenticationHandler().also {
            AuthHelper.currentUser.getSession(it)
        }
        // A failed refresh leaves callback.session null, so this also clears any previous session
        // and the method returns false.
        mSession = callback.session
        return mSession != null
    }

    override fun refreshToken(): String? {
        if (mSession?.isValid == true) return getToken()

        val callback = RefreshSessionAuthenticationHandler().also {
            AuthHelper.currentUser.getSession(it)
        }
        // Unlike refreshUserSignInState, a failed refresh keeps the previous session, so its token
        // is returned rather than null.
        callback.session?.let { mSession = it }
        return getToken()
    }

    override fun signOut() {
        AuthHelper.currentUser.signOut()
        mSession = null
    }

    /**
     * Captures the session only in onSuccess. Challenges, MFA, credential requests and failures
     * are left unanswered, so in those cases session stays null.
     */
    private class RefreshSessionAuthenticationHandler : AuthenticationHandler {
        var session: CognitoUserSession? = null

        override fun onSuccess(userSession: CognitoUserSession, newDevice: CognitoDevice?) {
            session = userSession
        }

        override fun authenticationChallenge(continuation: ChallengeContinuation) {
            // nothing here
        }

        override fun getAuthenticationDetails(continuation: AuthenticationContinuation,
                                              userId: String?) {
            // nothing here
        }

        override fun getMFACode(continuation: MultiFactorAuthenticationContinuation) {
            // nothing here
        }

        override fun onFailure(exception: Exception) {
            // nothing here
        }
    }
}
