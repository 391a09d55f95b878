// Stand-in for the S3 TransferUtility's TransferType.
package com.amazonaws.mobileconnectors.s3.transferutility;

public enum TransferType {
    UPLOAD, DOWNLOAD, ANY
}
