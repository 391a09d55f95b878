// Stand-in for the S3 TransferUtility's TransferState (the states the stand-in reports, and CANCELED).
package com.amazonaws.mobileconnectors.s3.transferutility;

public enum TransferState {
    /**
     * Only four states here; the SDK's enum also has WAITING, PAUSED and others.
     */
    IN_PROGRESS, COMPLETED, CANCELED, FAILED
}
