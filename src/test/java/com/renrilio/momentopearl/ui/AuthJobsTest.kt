/*
 * Runs whole account journeys through the real screens without a network. AuthKit supplies a
 * signed-out start around each test and the steps a user takes. AuthJobsTest walks sign-up,
 * confirmation, sign-in, password reset, sign-out and a restart. Screens talk as Android does:
 * next launches the activity started for result, and deliver hands its result back, so each step
 * needs the screen before it to have finished. A sign-in counts as done only once the user's push
 * interest appears in the PushNotifications preferences, which happens after background work.
 */
package com.renrilio.momentopearl.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.amazonaws.mobile.auth.core.IdentityManager
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.mailedCode
import com.renrilio.momentopearl.mailedCodes
import com.renrilio.momentopearl.seedUser
import com.renrilio.momentopearl.ui.gemlist.GemListActivity
import com.renrilio.momentopearl.util.Config
import com.renrilio.momentopearl.util.Util
import com.renrilio.momentopearl.util.helper.AuthHelper
import com.renrilio.momentopearl.util.helper.getPrepop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import java.util.UUID

/** What the auth tests share: a fresh, signed-out start around each test, and the steps a user takes. */
abstract class AuthKit {
    /**
     * A new random address for each test instance, so an account seeded in one test never meets
     * another's.
     */
    protected val email = newEmail()

    @Before
    fun setUp() = freshSignedOutStart()

    @After
    fun tearDown() = freshSignedOutStart()

    /**
     * Runs only the tasks already due on the main looper; work on other threads needs waitFor.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper, also waiting for real background threads, until [done] holds. */
    fun waitFor(done: () -> Boolean) {
        // Ten seconds of real time, checked after each pass, with 10 ms sleeps so background
        // threads can make progress between checks.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (done()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    /**
     * u plus the first eight characters of a random UUID, at example.com.
     */
    fun newEmail() = "u" + UUID.randomUUID().toString().take(8) + "@example.com"

    /**
     * Builds the activity through setup() to the resumed state, then drains the looper so its
     * posted startup work has run.
     */
    fun <A : Activity> launch(cls: Class<A>, intent: Intent): A = Robolectric.buildActivity(cls, intent).setup().get().also { idle() }

    /** The activity [from] started for result, launched as Android would. */
    fun <A : Activity> next(from: Activity, cls: Class<A>): A {
        // Takes the next intent started for result, so each call uses one up; the class check
        // fails fast if the flow went somewhere else.
        val started = shadowOf(from).nextStartedActivityForResult
        assertEquals(cls.name, started.intent.component?.className)
        return launch(cls, started.intent)
    }

    /** Hands [child]'s result back to [parent], which started it for result. */
    fun deliver(parent: Activity, child: Activity) {
        // Only a finished child has its final result; its own intent is passed as the request, so
        // the parent sees the result coming from that start.
        assertTrue(child.isFinishing)
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        idle()
    }

    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    fun Activity.click(id: Int) {
        // performClick returns false when the view has no click listener, so a dead button fails
        // the test here.
        assertTrue(findViewById<View>(id).performClick())
        idle()
    }

    /**
     * Depth-first list of a view and all its descendants, each parent before its children.
     */
    private fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Lays the window out, as a frame would, so the app's bottom dialogs show their rows. */
    fun Activity.shown(): List<View> {
        idle()
        val exactly = { px: Int -> View.MeasureSpec.makeMeasureSpec(px, View.MeasureSpec.EXACTLY) }
        // Measures and lays out the decor view at a fixed 1080 by 1920, so the rows added to
        // dialogs get sizes and positions.
        window.decorView.apply { measure(exactly(1080), exactly(1920)); layout(0, 0, 1080, 1920) }
        return views(window.decorView)
    }

    /** Title of the last bottom dialog (ConfirmDialog / showFailure) on [this] activity. */
    fun Activity.dialogTitle(): String? =
        shown().filterIsInstance<TextView>().lastOrNull { it.id == R.id.dialog_title && it.isShown }?.text?.toString()

    /** Taps the dialog answer labelled [label]. */
    fun Activity.answer(label: String) {
        // The last matching row wins, so with stacked dialogs the newest one answers, and last
        // throws if no row has the label. The click goes to the row's parent, which must hold the
        // listener.
        val row = shown().filterIsInstance<TextView>().last { it.id == R.id.title && it.text.toString() == label }
        assertTrue((row.parent as View).performClick())
        idle()
    }

    /** As a new process on a signed-out device: what an earlier test left signed in is signed out. */
    fun freshSignedOutStart() {
        // Signs out through AuthHelper, clears Config and resets the terms flag, all of which
        // outlive any single activity.
        AuthHelper.logout { }
        Config.logout()
        SignupActivity.acceptedTos = false
        idle()
    }

    /**
     * Returns the controller rather than the activity, so tests can later pause, destroy or send
     * new intents.
     */
    fun startMain(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().also { idle() }

    /**
     * The push interests the app stored; the !! holds because a default set is passed.
     */
    fun interests(): Set<String> = RuntimeEnvironment.getApplication()
        .getSharedPreferences("PushNotifications", Context.MODE_PRIVATE).getStringSet("interests", emptySet())!!

    /**
     * The current identity's interest id, made by Util.toPusherInterestId.
     */
    fun interestOfUser() = Util.toPusherInterestId(IdentityManager.getDefaultIdentityManager().cachedUserID)

    /** Signs in from the main screen through the sign-in screen, and waits for the wake-up to finish. */
    fun signIn(main: MainActivity, email: String, password: String) {
        // While signed out, tapping diamond_text opens sign-in for result.
        main.click(R.id.diamond_text)
        val login = next(main, LoginActivity::class.java)
        login.type(R.id.input_login, email)
        login.type(R.id.input_password, password)
        login.click(R.id.continue_button)
        deliver(main, login)
        // The interest appears only after the post-sign-in work, so this waits past the moment the
        // login screen closes.
        waitFor { interests().contains(interestOfUser()) }
    }
}

// ---- the jobs -----------------------------------------------------------------------------------

@RunWith(RobolectricTestRunner::class)
class AuthJobsTest : AuthKit() {
    /** Sign-up from the main screen, through sign-in; returns the confirm screen it ends on. */
    private fun signUp(main: MainActivity): ConfirmAccountActivity {
        main.click(R.id.diamond_text)
        val login = next(main, LoginActivity::class.java)
        login.type(R.id.input_login, email)
        // Sign-up is reached from the sign-in screen, and the typed login carries over to the
        // sign-up form.
        login.click(R.id.signup_button)
        deliver(main, login)
        val signup = next(main, SignupActivity::class.java)
        assertEquals(email, signup.findViewById<EditText>(R.id.input_login).text.toString())
        signup.type(R.id.input_login_confirm, email)
        signup.type(R.id.input_password, "secret1")
        signup.click(R.id.continue_button)
        // Accepts the alert the submit raises, so the form can finish and main can go on to the
        // confirm screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        deliver(main, signup)
        return next(main, ConfirmAccountActivity::class.java)
    }

    /** After confirming: the saved login signs in by itself. */
    private fun autoSignIn(main: MainActivity, password: String) {
        val login = next(main, LoginActivity::class.java)
        // Main restarts sign-in with the saved login and password already filled in, and it signs
        // in without input, so delivering its result is enough.
        assertEquals(password, login.intent.getPrepop()?.password)
        deliver(main, login)
        waitFor { interests().contains(interestOfUser()) }
    }

    @Test
    fun a1SignUpEndsOnConfirmScreenWithLoginSaved() {
        val confirm = signUp(startMain().get())
        // The confirm screen gets the login in its intent, and Config keeps it as the saved login.
        assertEquals(email, confirm.intent.getStringExtra("login"))
        assertEquals(email, Config.creds?.login)
        // The password waits for the sign-in in memory, never in the preferences file
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("config", Context.MODE_PRIVATE).all.containsValue("secret1"))
        // A confirmation code is six characters long.
        assertEquals(6, mailedCode("Confirmation", email).length)
    }

    @Test
    fun a2ConfirmWithMailedCodeAfterWrongCodeAndResend() {
        val main = startMain().get()
        val confirm = signUp(main)
        val first = mailedCode("Confirmation", email)
        confirm.click(R.id.manual_button)
        // The wrong code is six digits that are sure to differ from the mailed one.
        confirm.type(R.id.input_code, if (first == "000000") "111111" else "000000")
        confirm.click(R.id.primary_button)
        assertEquals(confirm.getString(R.string.confirm_message_invalid_code), confirm.dialogTitle())
        confirm.answer(confirm.getString(android.R.string.ok))
        // Asking for a new code needs a yes; after it, exactly two codes have been mailed and the
        // newest is the one used.
        confirm.click(R.id.resend_hint)
        assertEquals("Send a new code to your e-mail?", confirm.dialogTitle())
        confirm.answer(confirm.getString(R.string.action_yes))
        val second = mailedCodes("Confirmation", email).also { assertEquals(2, it.size) }.last()
        confirm.click(R.id.manual_button)
        confirm.type(R.id.input_code, second)
        confirm.click(R.id.primary_button)
        // Once confirmed the screen finishes, and main then reopens sign-in with the saved
        // password.
        deliver(main, confirm)
        autoSignIn(main, "secret1")
        // After a password sign-in the display name is the email.
        assertEquals(email, Config.displayName)
    }

    @Test
    fun a2ConfirmByLinkReachesMainAndConfirms() {
        val controller = startMain()
        signUp(controller.get())
        // The link carries the code. The screen it opens forwards to main, which is then given
        // that intent as a running activity would be.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://127.0.0.1/confirm?code=" + mailedCode("Confirmation", email)))
        val opened = launch(ConfirmAccountActivity::class.java, link)
        val toMain = shadowOf(opened).nextStartedActivity
        assertEquals(MainActivity::class.java.name, toMain.component?.className)
        controller.newIntent(toMain)
        idle()
        // Main reopens the confirm screen, which finishes by itself with the code from the link.
        val confirm = next(controller.get(), ConfirmAccountActivity::class.java)
        deliver(controller.get(), confirm)
        autoSignIn(controller.get(), "secret1")
    }

    @Test
    fun a3SignInLinksEmailAndOpensScreens() {
        seedUser(email, "secret1")
        val main = startMain().get()
        signIn(main, email, "secret1")
        assertEquals(email, Config.displayName)
        // The backend file in the app's files directory gains the email once the account is
        // linked; this happens on another thread, hence the wait.
        waitFor { java.io.File(main.filesDir, "lambda-backend.json").readText().contains(email) }
        main.click(R.id.bottom_gems)
        // Signed in, the gems tab opens the gem list directly rather than for result.
        assertEquals(GemListActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun a4FacebookSignInNamesTheProfile() {
        val main = startMain().get()
        main.click(R.id.diamond_text)
        val login = next(main, LoginActivity::class.java)
        // The Facebook button starts another activity for result; returning RESULT_OK with no data
        // completes the sign-in.
        login.click(R.id.login_fb_button)
        val fb = shadowOf(login).nextStartedActivityForResult
        shadowOf(login).receiveResult(fb.intent, Activity.RESULT_OK, null)
        idle()
        deliver(main, login)
        waitFor { interests().contains(interestOfUser()) }
        // The display name is built from the profile name through account_fb_name.
        assertEquals(main.getString(R.string.account_fb_name, main.getString(R.string.facebook_profile_name)), Config.displayName)
        assertTrue(IdentityManager.getDefaultIdentityManager().isUserSignedIn)
    }

    @Test
    fun a5ForgottenPasswordResetThenNewPasswordSignsIn() {
        seedUser(email, "oldpass1")
        val main = startMain().get()
        main.click(R.id.diamond_text)
        val login = next(main, LoginActivity::class.java)
        login.type(R.id.input_login, email)
        login.click(R.id.forgot_button)
        deliver(main, login)
        val forgot = next(main, ForgotPasswordActivity::class.java)
        // The login typed on the sign-in screen fills in the reset form, so sending the code needs
        // no typing and shows the new-password frame.
        forgot.click(R.id.send_code_button)
        assertTrue(forgot.findViewById<View>(R.id.update_password_frame).isShown)
        // A code of "x" is refused with a dialog; the mailed code then succeeds.
        forgot.type(R.id.input_code, "x")
        forgot.type(R.id.input_password, "newpass1")
        forgot.click(R.id.update_password_button)
        assertEquals(forgot.getString(R.string.forgot_password_invalid_code_message), forgot.dialogTitle())
        forgot.type(R.id.input_code, mailedCode("Password reset", email))
        forgot.click(R.id.update_password_button)
        // Checked from a separate sign-in screen: the old password no longer works.
        val old = launch(LoginActivity::class.java, Intent())
        old.type(R.id.input_login, email)
        old.type(R.id.input_password, "oldpass1")
        old.click(R.id.continue_button)
        assertEquals(old.getString(R.string.signin_message_invalid_password), old.dialogTitle())
        // The reset screen finished after the change, and main then signs in with the new
        // password.
        deliver(main, forgot)
        autoSignIn(main, "newpass1")
    }

    @Test
    fun a5ResetCodeByLinkOpensTheNewPasswordForm() {
        seedUser(email, "oldpass1")
        val controller = startMain()
        val main = controller.get()
        main.click(R.id.diamond_text)
        val login = next(main, LoginActivity::class.java)
        // No email is typed on sign-in here, so it is entered on the reset form instead.
        login.click(R.id.forgot_button)
        deliver(main, login)
        val first = next(main, ForgotPasswordActivity::class.java)
        first.type(R.id.input_email, email)
        first.click(R.id.send_code_button)
        // The reset link opens a separate reset screen that only forwards to main; main then
        // reopens the reset form with the code already applied.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://127.0.0.1/reset?code=" + mailedCode("Password reset", email)))
        val toMain = shadowOf(launch(ForgotPasswordActivity::class.java, link)).nextStartedActivity
        controller.newIntent(toMain)
        idle()
        val forgot = next(main, ForgotPasswordActivity::class.java)
        assertTrue(forgot.findViewById<View>(R.id.update_password_frame).isShown)
        // Only the new password is typed, since the code came with the link.
        forgot.type(R.id.input_password, "newpass1")
        forgot.click(R.id.update_password_button)
        deliver(main, forgot)
        autoSignIn(main, "newpass1")
    }

    @Test
    fun a6AccountScreenSignsOutAfterConfirmingThenOffersSignIn() {
        seedUser(email, "secret1")
        val main = startMain().get()
        signIn(main, email, "secret1")
        // Kept now so the test can check later that sign-out removes it.
        val interest = interestOfUser()
        main.click(R.id.menu_account)
        val account = next(main, AccountActivity::class.java)
        // proceed_button asks first, and only a yes signs out.
        account.click(R.id.proceed_button)
        assertEquals(account.getString(R.string.signout_confirm_dialog_title), account.dialogTitle())
        account.answer(account.getString(R.string.action_yes))
        deliver(main, account)
        // Unsubscribing runs in the background, so the test waits for the interest to go.
        waitFor { !interests().contains(interest) }
        assertFalse(IdentityManager.getDefaultIdentityManager().isUserSignedIn)
        assertNull(Config.displayName)
        main.click(R.id.menu_account)
        val again = next(main, AccountActivity::class.java)
        // Signed out, the account screen shows the sign-in hint, and its button leads to the
        // sign-in screen.
        assertEquals(again.getString(R.string.account_signin_hint), again.findViewById<TextView>(R.id.account_state).text.toString())
        again.click(R.id.proceed_button)
        deliver(main, again)
        assertNotNull(next(main, LoginActivity::class.java))
    }

    @Test
    fun s3NewStartFindsTheUserSignedIn() {
        seedUser(email, "secret1")
        val first = startMain()
        signIn(first.get(), email, "secret1")
        // Destroying the first screen and clearing the startup flag makes the next main screen run
        // startup auth from the saved session.
        first.pause().stop().destroy()
        AuthHelper.mStartupHolder.complete = false  // a new process runs startup auth again
        val main = startMain().get()
        // authorized is set once startup auth finds the saved user.
        waitFor { main.mController.authorized }
        main.click(R.id.bottom_gems)
        assertEquals(GemListActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
    }

    @Test
    fun a7AboutContactAndSupportOpenFromTheDrawer() {
        val main = startMain().get()
        // Each drawer item opens its screen directly, and each screen is launched so its views can
        // be read.
        val opened = listOf(R.id.menu_about to AboutActivity::class.java, R.id.menu_contact to ContactActivity::class.java,
                R.id.menu_support to SupportActivity::class.java).map { (item, cls) ->
            main.click(item)
            val intent = shadowOf(main).nextStartedActivity
            assertEquals(cls.name, intent.component?.className)
            launch(cls, intent)
        }
        val contact = opened[1]
        // The phone text must hold exactly one clickable span, and clicking it must start the
        // dialer with the USA number.
        val phone = contact.findViewById<TextView>(R.id.phone_usa)
        (phone.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single().onClick(phone) }
        val dial = shadowOf(contact).nextStartedActivity
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:" + contact.getString(R.string.contact_phone_usa), dial.data.toString())
        val support = opened[2]
        // The support screen's version line is compared word for word.
        assertEquals("Version 6.1 (108, b067487)", support.findViewById<TextView>(R.id.version).text.toString())
    }
}
