// Stand-in for the AWS SDK's S3ClientOptions and its builder (accelerate mode means nothing locally).
package com.amazonaws.services.s3;

public class S3ClientOptions {
    public static class Builder {
        public Builder setAccelerateModeEnabled(boolean enabled) { return this; }

        public S3ClientOptions build() { return new S3ClientOptions(); }
    }

    public static Builder builder() { return new Builder(); }
}
