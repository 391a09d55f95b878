// Stand-in for the AWS SDK's com.amazonaws.AbortedException (an operation the user abandoned).
package com.amazonaws;

public class AbortedException extends AmazonClientException {
    public AbortedException() { super("Aborted"); }
}
