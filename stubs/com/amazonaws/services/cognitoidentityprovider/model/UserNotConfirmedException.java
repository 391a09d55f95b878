// Stand-in for the Cognito SDK's com.amazonaws.services.cognitoidentityprovider.model.UserNotConfirmedException.
package com.amazonaws.services.cognitoidentityprovider.model;

import com.amazonaws.AmazonClientException;

/**
 * Extends AmazonClientException here; in the SDK it is an AmazonServiceException.
 */
public class UserNotConfirmedException extends AmazonClientException {
    public UserNotConfirmedException(String message) { super(message); }
}
