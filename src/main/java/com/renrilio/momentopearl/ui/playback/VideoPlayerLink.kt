/*
 * Routes the playback controller's view callbacks to the fragment and to the video presenter's
 * controls. Progress and playing info go to the controls, and fullscreen switches are ignored.
 */
package com.renrilio.momentopearl.ui.playback

import com.renrilio.momentopearl.app.controller.BaseVideoPlaybackController
import com.renrilio.momentopearl.ui.base.BaseActivity

internal class VideoPlayerLink(
    private val fragment: PlaybackFragment,
    private val presenter: PlaybackFragment.VideoPresenter
) :
    BaseVideoPlaybackController.IView {
    override val activity: BaseActivity get() {
        // Throws if the fragment has no activity or it is not a BaseActivity.
        return fragment.activity as BaseActivity
    }

    override fun showProgress(show: Boolean) {
        presenter.mControls.showProgress(show)
    }

    override fun switchFullscreen(fullscreen: Boolean) {
    }

    override fun updatePlayingInfo(info: BaseVideoPlaybackController.PlayingInfo) {
        presenter.mControls.update(info)
    }
}
