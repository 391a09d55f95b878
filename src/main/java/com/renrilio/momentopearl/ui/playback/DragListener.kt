package com.renrilio.momentopearl.ui.playback

import android.widget.SeekBar
import androidx.viewpager.widget.ViewPager
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.ui.widget.SoundGraphView

/**
 * Implementation that acts as a listener for both [SeekBar] events and
 * [SoundGraphView]'s drag events.
 *
 * @param fragment the parent fragment.
 * @param presenter the sound presenter.
 */
internal class DragListener(

    private val fragment: PlaybackFragment,
    private val presenter: PlaybackFragment.SoundPresenter

) : SoundGraphView.OnDragListener, SeekBar.OnSeekBarChangeListener {

    /**
     * Records if the player was playing before the seekbar was touched.
     */
    private var wasPlaying = false

    /**
     * Turns on or off the block preventing the view pager from cancelling events.
     *
     * @param capture capture view pager events if and only if this value is true.
     */
    private fun captureDragEvents(capture: Boolean) {
        val view = (fragment.requireActivity() as PlaybackActivity).findViewById<ViewPager>(R.id.view_pager)
        // Keeps the view pager from taking the drag as a page swipe; onDragComplete releases it.
        view.requestDisallowInterceptTouchEvent(capture)
    }

    override fun onDragStarted() {
        this.captureDragEvents(true)
        // Remembered so that finishing the drag restores the state playback had before it.
        wasPlaying = presenter.mController.isPlaying
        if (wasPlaying) {
            presenter.pausePlayback()
        } else {
            presenter.updateUi()
        }
    }

    override fun onDragMoved(fraction: Float) {
        // Seeks continuously during the drag, so the chronometer follows the drag position.
        presenter.mController.seekToFraction(fraction)
        presenter.updateChronometer()
    }

    override fun onDragComplete() {
        this.captureDragEvents(false)
        if (wasPlaying) {
            presenter.startPlayback()
        } else {
            // Playback that was not running stays paused after the seek.
            presenter.pausePlayback()
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        // Seekbar touches reuse the drag handling, so both widgets pause and resume playback the
        // same way.
        onDragStarted()
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        onDragComplete()
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Only user changes seek; programmatic progress updates would otherwise feed back into
        // seeking.
        if (fromUser) {
            presenter.mController.seekTo(progress)
            presenter.updateChronometer()
        }
    }

}
