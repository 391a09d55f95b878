// Stand-in for the Cognito SDK's handlers.GenericHandler.
package com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers;

public interface GenericHandler {
    void onSuccess();
    void onFailure(Exception exception);
}
