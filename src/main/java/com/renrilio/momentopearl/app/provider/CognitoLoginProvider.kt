/*
 * Signs a user in to the Cognito user pool with a login and password. start validates and stores
 * the credentials, then starts an asynchronous session request. The request's handler supplies the
 * credentials when asked, stores the resulting session and display name, and reports to
 * resultHandler. An unconfirmed account triggers a resend of the confirmation code, and the caller
 * is told that verification is needed rather than given an error.
 */
package com.renrilio.momentopearl.app.provider

import android.app.Activity
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler
import com.amazonaws.services.cognitoidentityprovider.model.UserNotConfirmedException
import com.renrilio.momentopearl.util.Config
import com.renrilio.momentopearl.util.helper.AuthHelper

class CognitoLoginProvider : BaseCognitoProvider() {

    private val mAuthenticationHandler = object: AuthenticationHandler {
        override fun onSuccess(session: CognitoUserSession, newDevice: CognitoDevice?) {
            mSession = session
            // A missing username in the access token gives an empty display name.
            Config.displayName = session.accessToken.username ?: ""
            resultHandler?.onSuccess(this@CognitoLoginProvider)
        }

        override fun getAuthenticationDetails(authenticationContinuation: AuthenticationContinuation,
                                              userId: String?) {
            // Reads the credentials that start stored, so start must set them before the session
            // request is made.
            val authenticationDetails = AuthenticationDetails(mLogin, mPassword, null)

            // Pass the user sign-in credentials to the continuation
            authenticationContinuation.apply {
                setAuthenticationDetails(authenticationDetails)
                continueTask()
            }
        }

        private fun resendConfirmationCode() {
            AuthHelper.getUser(mLogin).resendConfirmationCodeInBackground(object: VerificationHandler {
                override fun onSuccess(verificationCodeDeliveryMedium: CognitoUserCodeDeliveryDetails) {
                    // Passes on where the new code was sent so the caller can prompt for it; no
                    // session is stored on this path.
                    resultHandler?.onVerificationRequired(verificationCodeDeliveryMedium)
                }
                override fun onFailure(exception: Exception) {
                    resultHandler?.onError(exception)
                }
            })
        }

        override fun onFailure(exception: Exception) {
            if (exception is UserNotConfirmedException) {
                resendConfirmationCode() // handle user not confirmed case
            } else { // handle the failure to authenticate case
                resultHandler?.onError(exception)
            }
        }

        // No challenge or MFA response is sent, so in those cases no result reaches resultHandler.
        override fun authenticationChallenge(continuation: ChallengeContinuation) { }
        override fun getMFACode(continuation: MultiFactorAuthenticationContinuation) { }
    }

    override fun start(activity: Activity, params: Map<String, String?>?) {
        // check for required params
        val login = params?.get("login")
        val password = params?.get("password")
        // A null or blank login, or a password shorter than six characters (null counts as length
        // 0), is rejected before any network call; for example "abc12" has length 5 and throws.
        if (login.isNullOrBlank() || (password?.length ?: 0) < 6) {
            throw IllegalArgumentException("Invalid params")
        }
        mLogin = login
        mPassword = password

        // Call the getSessionInBackground method on the authenticated Cognito user
        // passing in the authentication handler
        AuthHelper.getUser(mLogin).getSessionInBackground(mAuthenticationHandler)
    }
}
