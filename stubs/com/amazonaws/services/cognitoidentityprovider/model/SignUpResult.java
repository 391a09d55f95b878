// Stand-in for the Cognito SDK's com.amazonaws.services.cognitoidentityprovider.model.SignUpResult.
package com.amazonaws.services.cognitoidentityprovider.model;

public class SignUpResult {
    private final boolean mUserConfirmed;

    public SignUpResult(boolean userConfirmed) { mUserConfirmed = userConfirmed; }

    /**
     * Primitive here; the SDK's isUserConfirmed returns a Boolean.
     */
    public boolean isUserConfirmed() { return mUserConfirmed; }
}
