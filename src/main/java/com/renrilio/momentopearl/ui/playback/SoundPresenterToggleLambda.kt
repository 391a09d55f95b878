package com.renrilio.momentopearl.ui.playback

/**
 * The toggle action used by [PlaybackFragment.SoundPresenter].
 *
 * Toggles between playing and paused, based upon the controller's state.
 *
 * @param presenter the sound presenter.
 */
internal class SoundPresenterToggleLambda(

    private val presenter: PlaybackFragment.SoundPresenter

) : () -> Unit {

    override fun invoke() {
        // Reads the controller's current state on every call, so repeated taps alternate between
        // pausing and starting.
        if (presenter.mController.isPlaying) {
            presenter.pausePlayback()
        } else {
            presenter.startPlayback()
        }
    }

}
