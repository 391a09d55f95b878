/*
 * Drives the sign-in, sign-up and forgot-password screens through AuthKit's type and click steps,
 * and checks what the user is told. A bad form is caught with a toast before any request goes out,
 * while an answer from the pool comes as a bottom dialog. Each test starts signed out with a fresh
 * random email from AuthKit, so an account exists only if the test seeds it with seedUser. Each
 * screen is launched alone, so result codes and prepop intents are read from its Robolectric
 * shadow.
 */
package com.renrilio.momentopearl.app.controller

import android.content.Intent
import android.view.View
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.mailedCodes
import com.renrilio.momentopearl.seedUser
import com.renrilio.momentopearl.ui.ForgotPasswordActivity
import com.renrilio.momentopearl.ui.AuthKit
import com.renrilio.momentopearl.ui.LoginActivity
import com.renrilio.momentopearl.ui.SignupActivity
import com.renrilio.momentopearl.util.helper.getPrepop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The checks and error answers of LoginController, SignupController and ForgotPasswordController. */
@RunWith(RobolectricTestRunner::class)
class AuthRulesTest : AuthKit() {
    /**
     * Text of the newest toast, or null when none has been shown yet in this test.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * Opens a new sign-in screen for each attempt, so one attempt's typed state cannot carry into
     * the next.
     */
    private fun signin(login: String, password: String) = launch(LoginActivity::class.java, Intent()).apply {
        type(R.id.input_login, login)
        type(R.id.input_password, password)
        click(R.id.continue_button)
    }

    @Test
    fun signinRefusesBlankLoginAndEmptyOrShortPasswordBeforeAnyRequest() {
        seedUser(email, "secret1")
        // A blank login is refused silently: no toast, and the screen stays open.
        val blank = signin(" ", "secret1")
        assertNull(toast())
        assertFalse(blank.isFinishing)
        // Empty and short passwords each get their own toast; five characters counts as short.
        val empty = signin(email, "")
        assertEquals(empty.getString(R.string.signin_message_empty_password), toast())
        val short = signin(email, "12345")
        assertEquals(short.getString(R.string.signin_message_short_password), toast())
        assertFalse(short.isFinishing)
    }

    @Test
    fun signinAnswersUnknownUserWrongPasswordAndUnconfirmedUser() {
        // No user exists yet for this email, so sign-in offers to sign up; answering yes ends the
        // screen with result code 2 and the login prepared for the sign-up form.
        val unknown = signin(email, "secret1")
        assertEquals(unknown.getString(R.string.signin_message_signup_prompt), unknown.dialogTitle())
        unknown.answer(unknown.getString(R.string.action_yes))
        assertEquals(2, shadowOf(unknown).resultCode)
        assertEquals(email, shadowOf(unknown).resultIntent.getPrepop()?.login)

        // Seeded now, so the address is known and a different password gives the invalid-password
        // dialog.
        seedUser(email, "secret1")
        val wrong = signin(email, "secret2")
        assertEquals(wrong.getString(R.string.signin_message_invalid_password), wrong.dialogTitle())
        assertFalse(wrong.isFinishing)

        // An unconfirmed user ends the screen with result code 4 and keeps the password for the
        // confirm step. Sign-in also mails a second confirmation code on top of the one from
        // seedUser.
        val unconfirmed = newEmail()
        seedUser(unconfirmed, "secret1", confirm = false)
        val waiting = signin(unconfirmed, "secret1")
        assertEquals(4, shadowOf(waiting).resultCode)
        assertEquals("secret1", shadowOf(waiting).resultIntent.getPrepop()?.password)
        assertEquals(2, mailedCodes("Confirmation", unconfirmed).size)
    }

    @Test
    fun signupChecksTheFormInOrderThenReportsATakenEmail() {
        // The terms flag is set before launch; freshSignedOutStart clears it again after the test.
        SignupActivity.acceptedTos = true
        val signup = launch(SignupActivity::class.java, Intent())
        // Types all three fields on the same screen, submits, and returns the newest toast.
        fun submit(login: String, again: String, password: String): CharSequence? {
            signup.type(R.id.input_login, login)
            signup.type(R.id.input_login_confirm, again)
            signup.type(R.id.input_password, password)
            signup.click(R.id.continue_button)
            return toast()
        }
        // Each call breaks one rule in the order the form checks them: no '@', a different
        // confirmation, an empty password, a short password. The upper-case confirmation passes,
        // so the match ignores case.
        assertEquals(signup.getString(R.string.invalid_email_message), submit("someone", "someone", "secret1"))
        assertEquals(signup.getString(R.string.emails_mismatch_message), submit(email, "x$email", "secret1"))
        assertEquals(signup.getString(R.string.signup_message_empty_password), submit(email, email.uppercase(), ""))
        assertEquals(signup.getString(R.string.signup_message_short_password), submit(email, email, "12345"))
        // Only a valid form sends a request; an existing account is reported in a dialog while the
        // screen stays open.
        seedUser(email, "secret1")
        submit(email, email, "secret1")
        assertEquals(signup.getString(R.string.signup_message_user_exists), signup.dialogTitle())
        assertFalse(signup.isFinishing)
    }

    @Test
    fun forgotPasswordRefusesABadEmailAndReportsAnUnknownUser() {
        val forgot = launch(ForgotPasswordActivity::class.java, Intent())
        // A malformed address is caught by the form with a toast. A well-formed but unknown one
        // reaches the pool and gets a dialog, and the new-password frame stays hidden.
        forgot.type(R.id.input_email, "someone")
        forgot.click(R.id.send_code_button)
        assertEquals(forgot.getString(R.string.invalid_email_message), toast())
        forgot.type(R.id.input_email, email)
        forgot.click(R.id.send_code_button)
        assertEquals(forgot.getString(R.string.forgot_password_user_not_found), forgot.dialogTitle())
        assertFalse(forgot.findViewById<View>(R.id.update_password_frame).isShown)
    }
}
