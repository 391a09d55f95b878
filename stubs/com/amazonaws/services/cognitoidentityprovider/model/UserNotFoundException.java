// Stand-in for the Cognito SDK's com.amazonaws.services.cognitoidentityprovider.model.UserNotFoundException.
package com.amazonaws.services.cognitoidentityprovider.model;

import com.amazonaws.AmazonClientException;

/**
 * Extends AmazonClientException here; in the SDK it is an AmazonServiceException.
 */
public class UserNotFoundException extends AmazonClientException {
    public UserNotFoundException(String message) { super(message); }
}
