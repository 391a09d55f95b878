package com.renrilio.momentopearl.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.amazonaws.mobile.auth.core.IdentityManager
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler
import com.amazonaws.services.cognitoidentityprovider.model.SignUpResult
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.util.Config
import com.renrilio.momentopearl.util.Util
import com.renrilio.momentopearl.util.helper.AuthHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** What the writing tests share: the device, the sign-in and moving between screens. */
abstract class WritingTestBase {
    protected val app: Application get() = RuntimeEnvironment.getApplication()

    // Kotlin objects outlive a test's Application: whoever an earlier test signed in is signed out.
    @Before fun signedOutDevice() {
        AuthHelper.logout { }
        Config.logout()
        idle()
    }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper, letting real background threads work, until [done] holds. */
    protected fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(5)
            idle()
        }
    }

    protected fun startMain(intent: Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }

    /** Starts the activity [from] started last, as Android would. */
    protected fun <A : Activity> next(from: Activity, cls: Class<A>): A {
        val intent = shadowOf(from).nextStartedActivity
        assertEquals(cls.name, intent?.component?.className)
        return Robolectric.buildActivity(cls, intent).setup().get().also { idle() }
    }

    /** Waits for [child] to finish and hands its result to [parent]. */
    protected fun back(parent: Activity, child: Activity) {
        waitFor { child.isFinishing }
        shadowOf(parent).receiveResult(child.intent, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        idle()
    }

    protected fun Activity.click(id: Int) {
        assertTrue(findViewById<View>(id).performClick())
        idle()
    }

    protected fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** Signs a new user up, confirms it with the mailed code and signs it in from [main]. */
    protected fun signIn(main: MainActivity, email: String = "w${System.nanoTime()}@example.com") {
        AuthHelper.signup(email, PASSWORD, CognitoUserAttributes().apply { addAttribute("email", email) }, object : SignUpHandler {
            override fun onSuccess(user: CognitoUser?, signUpResult: SignUpResult) {}
            override fun onFailure(exception: Exception?) = throw AssertionError(exception)
        })
        idle()
        val code = ShadowLog.getLogsForTag(CognitoUserPool.LOG_TAG).last { it.msg.startsWith("Confirmation code for $email: ") }
        AuthHelper.getUser(email).confirmSignUpInBackground(code.msg.substringAfterLast(' '), true, object : GenericHandler {
            override fun onSuccess() {}
            override fun onFailure(exception: Exception?) = throw AssertionError(exception)
        })
        idle()
        main.click(R.id.diamond_text)
        val login = next(main, LoginActivity::class.java)
        login.type(R.id.input_login, email)
        login.type(R.id.input_password, PASSWORD)
        login.click(R.id.continue_button)
        back(main, login)
        val interest = Util.toPusherInterestId(IdentityManager.getDefaultIdentityManager().cachedUserID)
        waitFor { app.getSharedPreferences("PushNotifications", 0).getStringSet("interests", null)?.contains(interest) == true }
    }

    companion object {
        const val PASSWORD = "secret123"
    }
}
