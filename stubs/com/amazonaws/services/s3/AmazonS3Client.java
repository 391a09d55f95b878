// Stand-in for the AWS SDK's AmazonS3Client: the client TransferUtility is built with; its objects
// are files in the app's private storage (see TransferUtility).
package com.amazonaws.services.s3;

import com.amazonaws.auth.AWSCredentialsProvider;

public class AmazonS3Client {
    /**
     * Credentials are ignored here; the SDK's client signs its requests with them.
     */
    public AmazonS3Client(AWSCredentialsProvider credentialsProvider) { }

    public void setS3ClientOptions(S3ClientOptions options) { }
}
