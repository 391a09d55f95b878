/*
 * Wraps the AWS identity manager and the Cognito user pool behind one shared object, and adds
 * helpers that carry a signup prefill value in an Intent. Callers of wakeupSession are queued in a
 * listener set. Startup auth runs at most once at a time, guarded by the running and complete
 * flags, and every queued callback is flushed with the signed-in user ID when it finishes. Logout
 * clears the complete flag, so the next wakeup runs startup auth again.
 */
package com.renrilio.momentopearl.util.helper

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.amazonaws.mobile.auth.core.IdentityHandler
import com.amazonaws.mobile.auth.core.IdentityManager
import com.amazonaws.mobile.auth.core.SignInStateChangeListener
import com.amazonaws.mobile.auth.core.StartupAuthResult
import com.amazonaws.mobile.auth.core.StartupAuthResultHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler
import com.amazonaws.regions.Regions
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.App
import com.renrilio.momentopearl.app.provider.CognitoLoginProvider
import com.renrilio.momentopearl.app.provider.FacebookLoginProvider
import com.renrilio.momentopearl.ui.SignupActivity
import com.renrilio.momentopearl.util.Listeners
import com.renrilio.momentopearl.util.Util
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object AuthHelper {

    const val ATTR_EMAIL = "email"

    /**
     * Both flags are read and written only while holding this holder's lock. The running flag
     * stops a second startup from starting while one is in progress, and the complete flag lets
     * later callers skip startup entirely.
     */
    internal val mStartupHolder = StartupHolder()
    internal class StartupHolder(var running: Boolean = false, var complete: Boolean = false)
    private val mSessionWakeupListeners = Listeners<(String?) -> Unit>()
    /**
     * Built on first access from string resources, so no user-pool call touches Cognito before one
     * of its users runs.
     */
    private val mUserPool = lazy {
        val poolId = App.app().getString(R.string.aws_cognito_userpool_id)!!
        val clientId = App.app().getString(R.string.aws_cognito_userpool_clientId)!!
        val clientSecret = App.app().getString(R.string.aws_cognito_userpool_clientSecret)!!
        val region = Regions.fromName(App.app().getString(R.string.aws_cognito_userpool_region))

        CognitoUserPool(App.app(), poolId, clientId, clientSecret, region)
    }

    const val RESULT_LOGGED_IN   = 1
    const val RESULT_SIGNUP      = 2
    const val RESULT_SIGNED_UP   = 3
    const val RESULT_VERIFICATION_REQUIRED = 4
    const val RESULT_FORGOT_PASSWORD = 5

    /**
     * Runs when the object is first initialised and is registered as the default manager, so the
     * getDefaultIdentityManager calls in notifySessionWakeupListeners and logout reach this same
     * instance.
     */
    private val mIdentityManager = run {
        val manager = IdentityManager(App.app(), getHttpUserAgent())
        IdentityManager.setDefaultIdentityManager(manager)
        manager.addSignInProvider(CognitoLoginProvider::class.java)
        manager.addSignInProvider(FacebookLoginProvider::class.java)

        manager
    }

    /**
     * Fills the http_user_agent format resource with the app version name, SDK level, release,
     * incremental build, model and locale tag; returns an empty string if the package info can't
     * be found.
     */
    private fun getHttpUserAgent(): String {
        return try {
            val packageName = App.app().packageName
            val packageInfo = App.app().packageManager.getPackageInfo(packageName, 0)

            // locale id such as "en-US"; falls back to "en-US" when language or country is missing
            val locale = Locale.getDefault()
            val language = locale.language
            val country = locale.country
            val combined = if (!language.isNullOrEmpty()) {
                if (!country.isNullOrEmpty()) "$language-$country" else "en-US"
            } else "en-US"

            App.app().getString(R.string.http_user_agent,
                packageInfo.versionName, Build.VERSION.SDK_INT,
                Build.VERSION.RELEASE, Build.VERSION.INCREMENTAL,
                Build.MODEL, combined)
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
    }

    internal fun notifySessionWakeupListeners() {
        val manager = IdentityManager.getDefaultIdentityManager()
        // The cached ID is passed on only while a user is signed in; otherwise every callback
        // receives null.
        val userId = manager.cachedUserID?.takeUnless { !manager.isUserSignedIn }

        synchronized(mSessionWakeupListeners) {
            // Clearing right after notifying, inside the same lock, means each registered callback
            // fires exactly once and no registration can slip in between.
            mSessionWakeupListeners.notify { it(userId) }
            mSessionWakeupListeners.clear()
        }
    }

    private fun startup() {
        mIdentityManager.doStartupAuth(object : StartupAuthResultHandler {
            override fun onComplete(result: StartupAuthResult) {
                // The flags are flipped before the listeners are notified, so a wakeupSession call
                // arriving afterwards sees complete and answers at once instead of starting again.
                synchronized(mStartupHolder) {
                    mStartupHolder.running = false
                    mStartupHolder.complete = true
                }
                notifySessionWakeupListeners()
            }
        })
    }

    // wakeupSession() - registers the callback and runs startup auth unless it already completed (or when forced)
    fun wakeupSession(force: Boolean, callback: (String?) -> Unit) {
        synchronized(mSessionWakeupListeners) {
            mSessionWakeupListeners.register(callback)
        }

        synchronized(mStartupHolder) {
            // For example, if complete is true and force is false, the callback just registered is
            // answered immediately. If force is true while a startup is already running, the
            // callback only waits for that run to finish.
            if (mStartupHolder.complete && !force) {
                notifySessionWakeupListeners()
            } else if (!mStartupHolder.running) {
                mStartupHolder.running = true
                startup()
            }
        }

    }

    fun logout(callback: (String?) -> Unit) {
        synchronized(mStartupHolder) {
            // Cleared first so that any wakeupSession after logout performs startup auth again.
            mStartupHolder.complete = false
        }

        val manager = IdentityManager.getDefaultIdentityManager()

        // register for a notification of sign-out
        manager.addSignInStateChangeListener(object : SignInStateChangeListener {
            override fun onUserSignedIn() {
                // do nothing
            }

            override fun onUserSignedOut() {
                // The listener removes itself, so each logout call reports at most once.
                manager.removeSignInStateChangeListener(this)

                // Reports the identity ID known after sign-out, or null if fetching it fails.
                manager.getUserID(object : IdentityHandler {
                    override fun handleError(exception: Exception) {
                        callback(null)
                    }
                    override fun onIdentityId(identityId: String) {
                        callback(identityId)
                    }
                })
            }
        })

        // kick off a sign-out
        manager.signOut()
        Util.resetAmazon()
    }

    val currentUser: CognitoUser get() {
        return mUserPool.value.currentUser
    }

    fun getUser(login: String?): CognitoUser {
        return mUserPool.value.getUser(login)
    }

    fun signup(login: String, password: String, attrs: CognitoUserAttributes, callback: SignUpHandler) {
        // Validation data is passed as null; the result arrives through the supplied handler.
        mUserPool.value.signUpInBackground(login, password, attrs, null, callback)
    }

    fun getUserDetails(callback: (CognitoUserDetails?) -> Unit): Job {
        return GlobalScope.launch(Dispatchers.Main) {
            // The details handler runs inside this IO block, so the callback is not guaranteed to
            // be invoked on the main thread.
            withContext(Dispatchers.IO) {
                currentUser.getDetails(object : GetDetailsHandler {
                    override fun onSuccess(cognitoUserDetails: CognitoUserDetails) {
                        callback.invoke(cognitoUserDetails)
                    }

                    override fun onFailure(exception: Exception) {
                        callback.invoke(null)
                    }
                })
            }
        }
    }
}

/**
 * Stored as a Serializable extra under the same "prepop" key that getPrepop reads.
 */
fun Intent.setPrepop(prepop: SignupActivity.Prepop): Intent {
    this.putExtra("prepop", prepop)
    return this
}

/**
 * A null receiver still yields a one-entry map whose value is null.
 */
fun SignupActivity.Prepop?.asExtra(): Map<String, SignupActivity.Prepop?> {
    return mapOf("prepop" to this)
}

fun Intent.getPrepop(): SignupActivity.Prepop? {
    // The safe cast returns null when the extra is absent or holds another type.
    return getSerializableExtra("prepop") as? SignupActivity.Prepop
}
