package com.renrilio.momentopearl.ui.playback

import com.renrilio.momentopearl.util.helper.S3Helper
import java.util.concurrent.CountDownLatch

/**
 * A suspending block used by [PlaybackFragment.BaseContentPresenter.reload].
 *
 * Downloads the file [fileName] from Amazon S3, using a [ReloadTransferCallback],
 * and waits until the download has finished.
 */
internal class ReloadDownloadLambda(

    private val presenter: PlaybackFragment.BaseContentPresenter,
    private val fileName: String,
    private val fragment: PlaybackFragment

) {

    suspend operator fun invoke() {
        val latch = CountDownLatch(1)

        try {
            presenter.mLoadMonitor = S3Helper.download(
                fileName,
                ReloadTransferCallback(fragment, presenter, latch)
            )
        } catch (x: Exception) {
            // If download throws, the callback never fires, so the latch is released here instead
            // of leaving await blocked forever.
            latch.countDown()
        }

        // Blocks the calling thread until the callback counts down, which is why the caller runs
        // this on a separate dispatcher.
        latch.await()
    }

}
