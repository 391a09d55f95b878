// Stand-in for the Cognito SDK's com.amazonaws.services.cognitoidentityprovider.model.UsernameExistsException.
package com.amazonaws.services.cognitoidentityprovider.model;

import com.amazonaws.AmazonClientException;

/**
 * Extends AmazonClientException here; in the SDK it is an AmazonServiceException.
 */
public class UsernameExistsException extends AmazonClientException {
    public UsernameExistsException(String message) { super(message); }
}
