package com.renrilio.momentopearl.ui.playback

/**
 * Convenience function that awaits for prepare result.
 */
internal suspend fun PlaybackFragment.VideoPresenter.awaitPrepare() {
    // Returns at once when mPrepareAwaiter is null.
    mPrepareAwaiter?.await()
}
