/*
 * Signs a user in through Facebook Login and exposes the resulting access token. setup registers
 * mFbCallback with the callback manager, and start opens the login flow. The activity must forward
 * its results through handleActivityResult so the manager can invoke the callback. On success, a
 * Graph "me" request fetches the name for the display name before success is reported.
 * refreshToken blocks until Facebook changes the current token or a timeout passes.
 */
package com.renrilio.momentopearl.app.provider

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.amazonaws.AbortedException
import com.facebook.AccessToken
import com.facebook.AccessTokenTracker
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.App
import com.renrilio.momentopearl.util.Config
import com.renrilio.momentopearl.util.Util
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class FacebookLoginProvider : BaseLoginProvider() {

    private val PERMISSIONS = listOf("public_profile")
    private val LOGIN_TIMEOUT_MS = 15_000L

    private val mFbCallbackManager = CallbackManager.Factory.create()
    private val mFbCallback = object : FacebookCallback<LoginResult> {
        override fun onSuccess(loginResult: LoginResult) {
            GraphRequest.newMeRequest(loginResult.accessToken,
                object : GraphRequest.GraphJSONObjectCallback {
                    override fun onCompleted(json: JSONObject?, response: GraphResponse?) {
                        if (response?.error != null) {
                            resultHandler?.onError(response.error.exception)
                        } else {
                            // The name is formatted into the account_fb_name string; if the JSON
                            // has no "name" key, the account_fb_empty_name text is used instead.
                            Config.displayName =
                                    App.app().getString(R.string.account_fb_name, json?.optString("name",
                                        App.app().getString(R.string.account_fb_empty_name)))
                            resultHandler?.onSuccess(this@FacebookLoginProvider)
                        }
                    }
                }
            ).apply {
                parameters = Bundle(1).apply { putString("fields", "name")}
                executeAsync()
            }
        }

        override fun onCancel() {
            resultHandler?.onError(AbortedException())
        }

        override fun onError(exception: FacebookException) {
            resultHandler?.onError(exception)
        }
    }

    override fun setup() {
        LoginManager.getInstance().registerCallback(mFbCallbackManager, mFbCallback)
    }

    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (FacebookSdk.isFacebookRequestCode(requestCode)) {
            mFbCallbackManager.onActivityResult(requestCode, resultCode, data)
            // Returns true only when the request code belongs to Facebook, letting the caller
            // route other results elsewhere.
            return true
        }
        return false
    }

    override fun refreshUserSignInState() = accessToken != null

    private val accessToken: AccessToken?
        get() = AccessToken.getCurrentAccessToken()?.takeIf { !it.isExpired }

    override fun getToken(): String? = accessToken?.token

    override fun refreshToken(): String? {
        if (getToken() != null) {
            return getToken()
        }

        val latch = CountDownLatch(1)
        // Releases the latch once the refreshed token arrives
        val tokenTracker = object : AccessTokenTracker() {
            override fun onCurrentAccessTokenChanged(oldToken: AccessToken?, newToken: AccessToken?) {
                stopTracking()
                latch.countDown()
            }
        }

        try {
            // The refresh is started through Util.runUi while this thread waits on the latch, so
            // refreshToken blocks its caller for up to LOGIN_TIMEOUT_MS.
            Util.runUi {
                AccessToken.refreshCurrentAccessTokenAsync()
            }

            return try {
                if (latch.await(LOGIN_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
                    // After the latch opens, getToken can still be null if the new current token
                    // is missing or expired.
                    getToken()
                } else {
                    null
                }
            } catch (e: InterruptedException) {
                throw RuntimeException(e)
            }
        } finally {
            // Stops the tracker even on timeout or interruption, when the callback never ran.
            tokenTracker.stopTracking()
        }
    }

    override fun start(activity: Activity, params: Map<String, String?>?) {
        LoginManager.getInstance().logInWithReadPermissions(activity, PERMISSIONS)
    }

    override fun signOut() {
        LoginManager.getInstance().logOut()
    }

    override fun getCognitoLoginKey() = "graph.facebook.com"
}
