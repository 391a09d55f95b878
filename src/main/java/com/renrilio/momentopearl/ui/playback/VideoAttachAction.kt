package com.renrilio.momentopearl.ui.playback

/**
 * Attaches the player link to the playback controller and always returns true.
 */
internal class VideoAttachAction(
    private val presenter: PlaybackFragment.VideoPresenter) :
    Function2<Int, Int, Boolean> {
    /**
     * Both sizes are ignored; attaching happens on every call.
     */
    override fun invoke(width: Int, height: Int): Boolean {
        presenter.mPlaybackController.attach(presenter.mPlayerLink)
        return true
    }
}
