/*
 * Lets the user listen to a shared audio file before uploading it, on top of the shared-media
 * import flow. The play button toggles an AudioPlaybackController, and a self-rescheduling
 * runnable refreshes the chronometer every 500 ms while audio plays. stopPlayback is the single
 * teardown path: it runs on playback completion, before upload and on destroy. It stops the
 * player, cancels the runnable and redraws the button and time.
 */
package com.renrilio.momentopearl.ui.add

import android.media.AudioManager
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.content.res.AppCompatResources
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.controller.AudioPlaybackController
import com.renrilio.momentopearl.data.model.RecordType
import com.renrilio.momentopearl.ui.widget.DiamondImageButton
import com.renrilio.momentopearl.util.Util
import com.renrilio.momentopearl.util.onClick

class AddRecordingFromShareActivity : BaseAddMediaFromShareActivity() {

    /**
     * Attached in startUi and detached in onDestroy.
     */
    private val mPlaybackController = AudioPlaybackController()
    private val mPlaybackControllerLink = object : AudioPlaybackController.IView {
        override val activity get() = this@AddRecordingFromShareActivity
        // Natural end of the audio goes through the same teardown as a manual stop, so the icon
        // resets and the timer is cancelled.
        override fun onPlaybackComplete() = stopPlayback()
    }

    // Refreshes the chronometer and reschedules itself while playback runs
    private val mChronometerProc = object : Runnable {
        override fun run() {
            updateChronometer()
            // The runnable reschedules itself unconditionally. Only Util.cancelUiTask in
            // stopPlayback ends the loop.
            Util.runUiLater(500, this)
        }
    }

    override val TAG = "AddRecordingFromShare"
    override val mMediaType = RecordType.SOUND
    override val mContentResId = R.layout.activity_add_recording_from_share
    override val mDefaultNameRes = R.string.record_sound_default_name

    private fun updateChronometer() {
        // When stopped, the display drops back to 0 instead of freezing at the last position.
        val position = if (mPlaybackController.isPlaying) mPlaybackController.position else 0
        findViewById<TextView>(R.id.chronometer).text = Util.formatDuration(position)
    }

    private fun updateUi() {
        findViewById<DiamondImageButton>(R.id.play_button).setImageDrawable(
            AppCompatResources.getDrawable(this,
                if (mPlaybackController.isPlaying) R.drawable.vector_stop
                else R.drawable.vector_play))
        updateChronometer()
    }

    override fun startUpload() {
        // Stops audio and the chronometer loop before the base upload begins.
        stopPlayback()
        super.startUpload()
    }

    private fun togglePlayback() {
        if (mPlaybackController.isPlaying) {
            stopPlayback()
            return
        }
        // mFileName is non-null here because the base class sets it before startUi wires this
        // button. The short-circuit means play() is never attempted if setup fails.
        if (!mPlaybackController.setup(mFileName!!) || !mPlaybackController.play()) {
            Toast.makeText(this, R.string.record_sound_play_failed, Toast.LENGTH_SHORT).show()
            return
        }
        Util.runUiLater(mChronometerProc)
        updateUi()
    }

    private fun stopPlayback() {
        mPlaybackController.stop()
        Util.cancelUiTask(mChronometerProc)
        updateUi()
    }

    override fun setupInputForm() {
        super.setupInputForm()
        findViewById<TextView>(R.id.hint_message).setText(R.string.record_sound_name_hint)
    }

    override fun startUi() {
        super.startUi()
        // Makes the hardware volume keys adjust the media stream this playback uses.
        volumeControlStream = AudioManager.STREAM_MUSIC
        findViewById<DiamondImageButton>(R.id.play_button).setOnClickListener(::togglePlayback.onClick())
        mPlaybackController.attach(mPlaybackControllerLink)
        updateUi()
    }

    override fun onDestroy() {
        // Cancels any pending chronometer task even if playback never started.
        stopPlayback()
        mPlaybackController.detach()
        super.onDestroy()
    }
}
