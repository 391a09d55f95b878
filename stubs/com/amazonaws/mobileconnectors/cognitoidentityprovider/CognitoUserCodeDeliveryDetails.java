// Stand-in for the Cognito SDK's CognitoUserCodeDeliveryDetails: where a code was sent.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

public class CognitoUserCodeDeliveryDetails {
    private final String mDestination;

    CognitoUserCodeDeliveryDetails(String destination) { mDestination = destination; }

    public String getDestination() { return mDestination; }
}
