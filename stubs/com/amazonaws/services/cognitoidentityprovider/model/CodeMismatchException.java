// Stand-in for the Cognito SDK's com.amazonaws.services.cognitoidentityprovider.model.CodeMismatchException.
package com.amazonaws.services.cognitoidentityprovider.model;

import com.amazonaws.AmazonClientException;

/**
 * Extends AmazonClientException here; in the SDK it is an AmazonServiceException.
 */
public class CodeMismatchException extends AmazonClientException {
    public CodeMismatchException(String message) { super(message); }
}
