// Stand-in for the Cognito SDK's continuations.AuthenticationContinuation: the handler gives it the
// details, continueTask checks them against the local pool (CognitoUser makes it).
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

public abstract class AuthenticationContinuation {
    private AuthenticationDetails mDetails;

    public void setAuthenticationDetails(AuthenticationDetails details) { mDetails = details; }

    protected AuthenticationDetails getDetails() { return mDetails; }

    public abstract void continueTask();
}
