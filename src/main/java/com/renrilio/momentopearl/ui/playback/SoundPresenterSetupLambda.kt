package com.renrilio.momentopearl.ui.playback

/**
 * A suspending block used by [PlaybackFragment.SoundPresenter].
 *
 * Sets up the presenter's controller with the content file.
 *
 * @param presenter the sound presenter.
 * @param fileName the name of the content file.
 */
internal class SoundPresenterSetupLambda(

    private val presenter: PlaybackFragment.SoundPresenter,
    private val fileName: String

) {

    suspend operator fun invoke(): Boolean {
        // Returns the controller's setup result unchanged, so the caller gets its success flag.
        return presenter.mController.setup(fileName)
    }

}
