// Stand-in for the Cognito SDK's continuations.AuthenticationDetails: the login and password given.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations;

import java.util.Map;

public class AuthenticationDetails {
    private final String mUserId, mPassword;

    /**
     * validationData is dropped here, while the SDK keeps it and sends it with the sign-in.
     */
    public AuthenticationDetails(String userId, String password, Map<String, String> validationData) {
        mUserId = userId;
        mPassword = password;
    }

    public String getUserId() { return mUserId; }

    public String getPassword() { return mPassword; }
}
