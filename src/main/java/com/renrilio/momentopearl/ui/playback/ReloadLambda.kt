package com.renrilio.momentopearl.ui.playback

import com.renrilio.momentopearl.util.hide
import com.renrilio.momentopearl.util.show
import com.renrilio.momentopearl.util.unlimitedThreadDispatcher
import com.renrilio.momentopearl.util.visibleIf
import kotlinx.coroutines.withContext

/**
 * A suspending block used by [PlaybackFragment.BaseContentPresenter.reload].
 *
 * Tries to publish the content file; if that fails, downloads the content file from
 * Amazon S3 and tries again.  If the content cannot be acquired, handles the failure.
 *
 */
internal class ReloadLambda(

    private val fragment: PlaybackFragment,
    private val presenter: PlaybackFragment.BaseContentPresenter,
    private val fileName: String

) {

    suspend operator fun invoke() {
        // If the fragment is not on screen, do nothing.
        if (!fragment.isAdded)
            return

        // Publish the file if it is already available.
        if (presenter.publishFromFile(fileName))
            return

        // Download the file.
        withContext(unlimitedThreadDispatcher) {
            // The download waits on a latch and blocks its thread, so it runs on
            // unlimitedThreadDispatcher rather than the caller's thread.
            ReloadDownloadLambda(presenter, fileName, fragment)()
        }

        // If the fragment is not on screen, do nothing.
        if (!fragment.isAdded)
            // The fragment may have been detached while the download was in progress.
            return

        // Try to publish the file again, now that it has been acquired.
        if (presenter.publishFromFile(fileName))
            return

        // Failed.
        hide(presenter.contentView)
        // Failure state: content and share are hidden since nothing is available, and the reload
        // frame replaces the progress frame.
        presenter.mShareButton?.visibleIf(false)
        show(presenter.mReloadFrame)
        hide(presenter.mProgressFrame)
    }

}
