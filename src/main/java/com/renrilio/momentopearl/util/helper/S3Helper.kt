/*
 * Uploads and downloads files between the app's cache and the configured bucket through one shared
 * TransferUtility, which is built on first use. Each transfer is an InnerMonitor. It starts the
 * transfer, registers itself in mTransfers under its file name and forwards progress and the final
 * outcome to the caller's callback, then unregisters. A download writes to a ".tmp" sibling file
 * and replaces the cached file only on success. reset cancels every transfer and drops the
 * utility.
 */
package com.renrilio.momentopearl.util.helper

import com.amazonaws.mobile.auth.core.IdentityManager
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState
import com.amazonaws.mobileconnectors.s3.transferutility.TransferType
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility
import com.amazonaws.services.s3.AmazonS3Client
import com.amazonaws.services.s3.S3ClientOptions
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.App
import com.renrilio.momentopearl.util.Util

import java.io.FileNotFoundException
import java.util.HashMap

@Suppress("unused")
object S3Helper {

    interface Monitor {
        fun cancel()
    }

    interface TransferCallback {
        fun onProgress(percent: Int)
        fun onComplete(success: Boolean)
    }

    enum class Transfer {
        UPLOAD, DOWNLOAD;
    }

    /**
     * fileName serves both as the bucket key and as the name of the cached file.
     */
    class InnerMonitor(private val fileName: String, private val transferType: Transfer, val callback: TransferCallback) : Monitor {

        private val mTempFileName = "$fileName.tmp"
        /**
         * Set only in start; calling cancel before start throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var mObserver: TransferObserver

        private fun complete(success: Boolean) {
            if (success && transferType == Transfer.DOWNLOAD) {
                // Move the downloaded temp file onto the actual one
                Util.cachedFile(fileName).let { file ->
                    file.delete()
                    // The old file is deleted first so that the rename onto its name can succeed.
                    Util.cachedFile(mTempFileName).renameTo(file)
                }
            }

            callback.onComplete(success)
            finish()
        }

        /**
         * Detaching the listener stops later events from reaching complete a second time.
         */
        private fun finish() {
            mObserver.setTransferListener(null)
            mTransfers.remove(fileName)
        }

        @Throws(FileNotFoundException::class)
        fun start(): InnerMonitor {
            // Reading transferUtility builds the shared utility if it does not exist yet.
            val utility = transferUtility

            // An IllegalArgumentException from the utility, such as for an upload whose local file
            // is missing, is rethrown as FileNotFoundException.
            mObserver = try {
                (if (transferType == Transfer.DOWNLOAD) utility.download(fileName, Util.cachedFile(mTempFileName))
                else utility.upload(fileName, Util.cachedFile(fileName)))
            } catch (e: IllegalArgumentException) {
                throw FileNotFoundException()
            }

            mObserver.setTransferListener(mListener)
            // A second transfer with the same fileName replaces the earlier entry in the map.
            mTransfers[fileName] = this
            return this
        }

        private val mListener = object: TransferListener {
            override fun onProgressChanged(id: Int, bytesCurrent: Long, bytesTotal: Long) {
                // For example, 512 of 2048 bytes gives 25; a total of zero is reported as 100.
                val progress = if (bytesTotal == 0L) 100 else (100.0f * bytesCurrent / bytesTotal).toInt()
                callback.onProgress(progress)
            }

            override fun onStateChanged(id: Int, state: TransferState) {
                // Only COMPLETED and CANCELED end the transfer; intermediate states are ignored.
                when (state) {
                    TransferState.COMPLETED -> complete(true)
                    TransferState.CANCELED -> complete(false)
                    else -> { }
                }
            }

            override fun onError(id: Int, ex: Exception) = complete(false)
        }

        /**
         * finish detaches the listener first, so the callback receives no onComplete from a
         * cancel.
         */
        override fun cancel() {
            transferUtility.cancel(mObserver.id)
            finish()
            if (transferType == Transfer.DOWNLOAD) {
                Util.cachedFile(mTempFileName).delete()
            }
        }
    }

    private var mTransferUtility: TransferUtility? = null

    /**
     * Holds the monitors of transfers that have started and not yet finished, keyed by fileName.
     */
    private val mTransfers = HashMap<String, InnerMonitor>()

    /**
     * Accelerate mode comes from a boolean resource and the default bucket from a string resource.
     */
    @Synchronized private fun createTransfer() : TransferUtility {
        val isp = IdentityManager.getDefaultIdentityManager().underlyingProvider
        val s3 = AmazonS3Client(isp)
        s3.setS3ClientOptions(
            S3ClientOptions.builder()
                .setAccelerateModeEnabled(App.app().resources.getBoolean(R.bool.aws_accelerate_mode))
                .build())

        val util = TransferUtility.builder()
            .context(App.app())
            .s3Client(s3)
            .defaultBucket(App.app().getString(R.string.aws_s3_bucket))
            .build()

        mTransferUtility = util
        return util
    }

    private val transferUtility
            @Synchronized get() = mTransferUtility ?: createTransfer()

    /**
     * Synchronized on S3Helper, so starting a transfer does not overlap with reset or with another
     * start.
     */
    @Synchronized @Throws(FileNotFoundException::class) fun download(fileName: String, callback: TransferCallback) = InnerMonitor(fileName, Transfer.DOWNLOAD, callback).start()

    @Synchronized @Throws(FileNotFoundException::class) fun upload(fileName: String, callback: TransferCallback) = InnerMonitor(fileName, Transfer.UPLOAD, callback).start()

    @Synchronized fun reset() {
        // Monitors still listed in mTransfers are not removed here.
        mTransferUtility?.cancelAllWithType(TransferType.ANY)
        mTransferUtility = null
    }
}
