// Stand-in for the Cognito SDK's com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException.
package com.amazonaws.services.cognitoidentityprovider.model;

import com.amazonaws.AmazonClientException;

/**
 * Extends AmazonClientException here; in the SDK it is an AmazonServiceException.
 */
public class NotAuthorizedException extends AmazonClientException {
    public NotAuthorizedException(String message) { super(message); }
}
