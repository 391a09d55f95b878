/*
 * Wires a playback frame's seekbar, timer, play button and progress indicator to a
 * BaseVideoPlaybackController. User input flows out: the play button toggles playback, and
 * releasing the seekbar seeks. Playback state flows in through update and updateProgress, which
 * redraw the icon, the seekbar range and the timer. mSeekTracking stops incoming positions from
 * moving the bar while the user is dragging it.
 */
package com.renrilio.momentopearl.ui

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatSeekBar
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.controller.BaseVideoPlaybackController
import com.renrilio.momentopearl.util.Util
import com.renrilio.momentopearl.util.onClick
import com.renrilio.momentopearl.util.showIf

class VideoControls(
    private val mFrame: View,
    private val mVideoController: BaseVideoPlaybackController
) {
    /**
     * True from the moment the user touches the seekbar until they release it.
     */
    private var mSeekTracking = false

    init {
        mFrame.findViewById<AppCompatSeekBar>(R.id.player_control_seekbar).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Programmatic setProgress calls also fire this listener; the fromUser check stops
                // them from looping back into updateProgress.
                if (fromUser) {
                    updateProgress(progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                mSeekTracking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // The flag is cleared before seeking, so positions reported after the seek move
                // the bar again; the controller seeks once, on release, and not on every drag
                // step.
                mSeekTracking = false
                mVideoController.seekTo(seekBar.progress)
            }
        })
        mFrame.findViewById<ImageView>(R.id.player_control_play).onClick {
            mVideoController.togglePlaying()
        }
    }

    fun updateProgress(progress: Int) {
        // while the user drags the seekbar, the timer follows the dragged position
        val progress = if (mSeekTracking) {
            mFrame.findViewById<AppCompatSeekBar>(R.id.player_control_seekbar).progress
        } else {
            mFrame.findViewById<AppCompatSeekBar>(R.id.player_control_seekbar).setProgress(progress)
            progress
        }
        mFrame.findViewById<TextView>(R.id.player_control_timer).text = Util.formatDuration(progress)
    }

    fun update(info: BaseVideoPlaybackController.PlayingInfo) {
        mFrame.findViewById<ImageView>(R.id.player_control_play).setImageDrawable(
            AppCompatResources.getDrawable(
                mFrame.context, if (info.started)
                    R.drawable.vector_pause
                else
                    R.drawable.vector_play
            )
        )
        // Max is set before the position, so a played value above the old max is not clamped to
        // it.
        mFrame.findViewById<AppCompatSeekBar>(R.id.player_control_seekbar).max = info.duration
        updateProgress(info.played)
    }

    fun showProgress(show: Boolean) {
        // Shows the progress indicator in place of the play button while show is true, and the
        // play button otherwise.
        mFrame.findViewById<ProgressBar>(R.id.player_control_progress).showIf(show)
        mFrame.findViewById<ImageView>(R.id.player_control_play).showIf(!show)
    }
}
