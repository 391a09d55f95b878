// Stand-in for AWS Mobile auth core's SignInResultHandler, in the shape this app calls it.
package com.amazonaws.mobile.auth.core;

import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;

public interface SignInResultHandler {
    void onSuccess(IdentityProvider provider);
    void onError(Exception ex);
    void onVerificationRequired(CognitoUserCodeDeliveryDetails details);
}
