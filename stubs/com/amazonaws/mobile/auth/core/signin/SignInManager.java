// Stand-in for AWS Mobile auth core's signin.SignInManager, in the shape this app calls it: runs a
// sign-in provider made from its class, passes activity results to it, reports to the handler
// given, and on success makes the provider IdentityManager's signed-in one.
package com.amazonaws.mobile.auth.core.signin;

import android.app.Activity;
import android.content.Intent;
import com.amazonaws.mobile.auth.core.IdentityManager;
import com.amazonaws.mobile.auth.core.IdentityProvider;
import com.amazonaws.mobile.auth.core.SignInResultHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import java.util.Map;

public class SignInManager {
    private static SignInManager sInstance;
    private SignInResultHandler mHandler;
    private SignInProvider mProvider;

    public static synchronized SignInManager create() {
        sInstance = new SignInManager();
        return sInstance;
    }

    /** Drops the current manager: its provider reports nothing more. */
    public static synchronized void dispose() {
        if (sInstance != null) sInstance.mHandler = null;
        sInstance = null;
    }

    public void setProviderResultsHandler(SignInResultHandler handler) { mHandler = handler; }

    public void runProvider(Activity activity, Class<? extends SignInProvider> providerClass, Map<String, String> params) {
        mProvider = IdentityManager.create(providerClass);
        mProvider.setSignInResultHandler(new SignInResultHandler() {
            @Override public void onSuccess(IdentityProvider provider) {
                IdentityManager.getDefaultIdentityManager().federateWithProvider(provider);
                if (mHandler != null) mHandler.onSuccess(provider);
            }

            @Override public void onError(Exception ex) {
                if (mHandler != null) mHandler.onError(ex);
            }

            @Override public void onVerificationRequired(CognitoUserCodeDeliveryDetails details) {
                if (mHandler != null) mHandler.onVerificationRequired(details);
            }
        });
        mProvider.setup();
        mProvider.start(activity, params);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mProvider != null && mProvider.handleActivityResult(requestCode, resultCode, data);
    }
}
