package com.renrilio.momentopearl.ui.playback

import com.renrilio.momentopearl.app.controller.AudioPlaybackController
import com.renrilio.momentopearl.ui.base.BaseActivity

/**
 * An implementation of [AudioPlaybackController.IView], which ties over an [AudioPlaybackController]
 * to this display.
 *
 * @param fragment the parent fragment.
 * @param presenter the sound presenter.
 */
internal class ControllerLinkView(

    private val fragment: PlaybackFragment,
    private val presenter: PlaybackFragment.SoundPresenter

) : AudioPlaybackController.IView {

    override val activity: BaseActivity get() {
        // Requires the fragment to be attached to a BaseActivity; otherwise this cast throws.
        return fragment.activity as BaseActivity
    }

    override fun onPlaybackComplete() {
        // Reaching the end of the audio is handled as a stop, not a pause.
        presenter.stopPlayback()
    }

}
