// Stand-in for AWS Mobile auth core's signin.SignInProvider, in the shape SignInManager and
// IdentityManager use here: made by class with a no-arg constructor, given the result handler,
// set up, started with the caller's parameters, and handed the activity results.
// A Kotlin implementer keeps "var resultHandler" and adds
// "override fun setSignInResultHandler(handler: SignInResultHandler?) { resultHandler = handler }".
package com.amazonaws.mobile.auth.core.signin;

import android.app.Activity;
import android.content.Intent;
import com.amazonaws.mobile.auth.core.IdentityProvider;
import com.amazonaws.mobile.auth.core.SignInResultHandler;
import java.util.Map;

public interface SignInProvider extends IdentityProvider {
    void setSignInResultHandler(SignInResultHandler handler);
    void setup();
    void start(Activity activity, Map<String, String> params);
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
