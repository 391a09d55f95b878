// Stand-in for the Cognito SDK's CognitoUserCodeDeliveryDetails: where a code was sent.
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

/**
 * This class is empty, unlike the SDK's, which reports the code's destination, delivery medium and
 * attribute name.
 */
public class CognitoUserCodeDeliveryDetails {
    CognitoUserCodeDeliveryDetails() { }
}
