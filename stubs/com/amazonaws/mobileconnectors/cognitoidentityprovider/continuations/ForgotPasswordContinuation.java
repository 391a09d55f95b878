// Stand-in for the Cognito SDK's continuations.ForgotPasswordContinuation: takes the reset code and
// the new password; continueTask sets it in the local pool if the code matches (CognitoUser makes it).
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

public abstract class ForgotPasswordContinuation {
    private String mCode, mPassword;

    public void setVerificationCode(String code) { mCode = code; }

    public void setPassword(String password) { mPassword = password; }

    protected String getVerificationCode() { return mCode; }

    protected String getPassword() { return mPassword; }

    public abstract void continueTask();
}
