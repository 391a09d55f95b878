// Stand-in for AWS Mobile auth core's IdentityProvider, in the shape this app's providers have:
// a sign-in provider whose token, under its Cognito login key, names who is signed in.
package com.amazonaws.mobile.auth.core;

public interface IdentityProvider {
    String getCognitoLoginKey();
    String getToken();
    String refreshToken();
    boolean refreshUserSignInState();
    void signOut();
}
