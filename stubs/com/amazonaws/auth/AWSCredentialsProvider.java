// Stand-in for the AWS SDK's com.amazonaws.auth.AWSCredentialsProvider. Here the "credentials" are
// the identity id of whoever is signed in (IdentityManager); the Lambda stand-in hands it to the
// local backend as the caller. Null when nobody is signed in.
package com.amazonaws.auth;

/**
 * The SDK's interface declares getCredentials and refresh; this stub declares only getIdentityId.
 */
public interface AWSCredentialsProvider {
    String getIdentityId();
}
