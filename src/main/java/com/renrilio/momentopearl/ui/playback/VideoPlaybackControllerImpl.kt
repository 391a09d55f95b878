/*
 * Adapts the base video playback controller to the video presenter. It reads the data source and
 * the surface from the presenter and its view. Preparation is reported back by setting the
 * presenter's prepare result and counting down its prepare awaiter, so a waiter on that latch
 * resumes after either success or error.
 */
package com.renrilio.momentopearl.ui.playback

import android.media.MediaPlayer
import android.view.SurfaceView
import android.view.View

import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.controller.BaseVideoPlaybackController
import com.renrilio.momentopearl.data.model.BasePlayerEntry
import com.renrilio.momentopearl.util.Util

internal class VideoPlaybackControllerImpl(
    private val presenter: PlaybackFragment.VideoPresenter,
    private val view: View) : BaseVideoPlaybackController() {
    private val entry = BasePlayerEntry()

    override suspend fun createAudioEntry(): BasePlayerEntry {
        return entry
    }

    override fun getDataSource(): String {
        // Throws if the presenter has no data source set when the controller asks for it.
        return presenter.mDataSource!!
    }

    override fun getSurfaceView(): SurfaceView {
        return view.findViewById(R.id.video_surface)
    }

    override fun onPrepared() {
        presenter.mPrepareResult = true
        presenter.mPrepareAwaiter?.countDown()
    }

    override fun onError() {
        presenter.mPrepareResult = false
        presenter.mPrepareAwaiter?.countDown()
    }

    override fun measureVideoSurface(surface: SurfaceView, player: MediaPlayer) {
        Util.adjustVideoSurface(surface, player, presenter.mMeasurementAnchor.height)
    }
}
