package com.renrilio.momentopearl.ui.playback

import com.renrilio.momentopearl.util.helper.S3Helper
import java.util.concurrent.CountDownLatch

/**
 * A download callback used by [PlaybackFragment.BaseContentPresenter.reload].
 *
 * Updates [presenter]'s progress bar.
 *
 * After the download completes (successfully or not), clears the load monitor
 * and unblocks [latch].
 *
 * @param fragment the parent fragment.
 * @param presenter the content presenter.
 * @param latch a latch used to unblock the reload thread.
 *
 */
internal class ReloadTransferCallback(

    private val fragment: PlaybackFragment,
    private val presenter: PlaybackFragment.BaseContentPresenter,
    private val latch: CountDownLatch

) : S3Helper.TransferCallback {

    override fun onProgress(percent: Int) {
        // Progress can still arrive after the fragment is detached, and its views should then not
        // be touched, so those updates are dropped.
        if (fragment.isAdded) {
            presenter.mProgress.progress = percent
        }
    }

    override fun onComplete(success: Boolean) {
        // Cleared before counting down, so the reload thread finds no active download once await
        // returns, whether the download succeeded or failed.
        presenter.mLoadMonitor = null
        latch.countDown()
    }

}
