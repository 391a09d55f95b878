/*
 * Gives the tests signed-up users and the codes sent to them without a network. seedUser signs a
 * user up through AuthHelper, runs the main looper so the callbacks fire, and can then confirm the
 * user with the code it reads back. mailedCodes and mailedCode find those codes in the log that
 * CognitoUserPool writes under its tag.
 */
package com.renrilio.momentopearl

import android.os.Looper
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler
import com.amazonaws.services.cognitoidentityprovider.model.SignUpResult
import com.renrilio.momentopearl.util.helper.AuthHelper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** The codes the Cognito stand-in "mailed" for [login], read from its log as a person would. */
fun mailedCodes(kind: String, login: String): List<String> = ShadowLog.getLogsForTag(CognitoUserPool.LOG_TAG)
    .map { it.msg }.filter { it.startsWith("$kind code for $login: ") }.map { it.substringAfterLast(' ') }

/**
 * The newest code wins, so after a resend this is the latest one; last() throws
 * NoSuchElementException when no code was logged.
 */
fun mailedCode(kind: String, login: String) = mailedCodes(kind, login).last()

/** Puts a user in the local pool through the app's AuthHelper, as an earlier sign-up would. */
fun seedUser(email: String, password: String, confirm: Boolean = true) {
    AuthHelper.signup(email, password, CognitoUserAttributes().apply { addAttribute("email", email) }, object : SignUpHandler {
        override fun onSuccess(user: CognitoUser?, signUpResult: SignUpResult) {}
        // A failed sign-up fails the test at once rather than leaving a half-made user behind.
        override fun onFailure(exception: Exception?) = throw AssertionError(exception)
    })
    // Runs the main looper so the sign-up completes and its code is logged before the next line
    // reads it.
    shadowOf(Looper.getMainLooper()).idle()
    // With confirm = false the user stays unconfirmed, which the sign-in tests use to reach the
    // waiting-for-confirmation answer.
    if (confirm) AuthHelper.getUser(email).confirmSignUpInBackground(mailedCode("Confirmation", email), true, object : GenericHandler {
        override fun onSuccess() {}
        override fun onFailure(exception: Exception?) = throw AssertionError(exception)
    })
    shadowOf(Looper.getMainLooper()).idle()
}
