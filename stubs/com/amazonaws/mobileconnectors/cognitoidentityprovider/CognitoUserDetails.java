// Stand-in for the Cognito SDK's CognitoUserDetails: what getDetails answers (the attributes).
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

public class CognitoUserDetails {
    private final CognitoUserAttributes mAttributes;

    CognitoUserDetails(CognitoUserAttributes attributes) { mAttributes = attributes; }

    public CognitoUserAttributes getAttributes() { return mAttributes; }
}
