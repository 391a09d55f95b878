/*
 * Base for sign-in providers: it keeps the handler it is given, does nothing in setup and claims
 * no activity results, so a subclass only has to write start and report through resultHandler.
 */
package com.renrilio.momentopearl.app.provider

import android.app.Activity
import android.content.Intent
import com.amazonaws.mobile.auth.core.SignInResultHandler
import com.amazonaws.mobile.auth.core.signin.SignInProvider

/**
 * A sign-in provider as SignInManager runs it: made from its class, given the result handler, set
 * up, then started with the caller's params. Activity results are passed on to it.
 */
abstract class BaseLoginProvider : SignInProvider {
    var resultHandler: SignInResultHandler? = null

    override fun setSignInResultHandler(handler: SignInResultHandler?) {
        resultHandler = handler
    }

    override fun setup() {
    }

    abstract override fun start(activity: Activity, params: Map<String, String?>?)

    /**
     * False tells the caller the result was not handled here.
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean = false
}
