// Stand-in for the Cognito SDK's CognitoDevice (a type in handler signatures only; no device tracking).
package com.amazonaws.mobileconnectors.cognitoidentityprovider;

public class CognitoDevice {
}
