/*
 * Records a mono AAC clip from the microphone into a cached file, lets the user play it back, and
 * then hands it to the base record form for naming and upload. Three values drive the screen:
 * mIsRecording, mRecordStart (nonzero once a take exists) and the playback controller's isPlaying.
 * After every transition, updateUi derives the button states, the form visibility and the
 * chronometer text from them. mFileName must be set before the base onCreate runs. The chronometer
 * runnable is posted when recording or playback starts and is cancelled when it stops.
 */
package com.renrilio.momentopearl.ui.add

import android.media.AudioManager
import android.media.MediaRecorder
import android.os.Bundle
import android.os.SystemClock
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.content.res.AppCompatResources

import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.controller.AudioPlaybackController
import com.renrilio.momentopearl.data.model.RecordType
import com.renrilio.momentopearl.ui.widget.DiamondImageButton
import com.renrilio.momentopearl.util.Util
import com.renrilio.momentopearl.util.onClick
import com.renrilio.momentopearl.util.showIf
import com.renrilio.momentopearl.util.visibleIf

class AddRecordingActivity : BaseAddRecordActivity() {

    override val mContentResId = R.layout.activity_add_recording

    override val mDefaultNameRes = R.string.record_sound_default_name

    private val mPlaybackController = AudioPlaybackController()

    private var mIsRecording = false
    private var mRecordStart = 0L
    private var mDuration = 0

    private var mRecorder: MediaRecorder? = null

    /**
     * Passed to the controller on attach. When playback ends by itself, it goes through
     * stopPlayback so the ticker stops and the buttons refresh.
     */
    private val mPlaybackControllerLink = object : AudioPlaybackController.IView {
        override val activity: AddRecordingActivity get() = this@AddRecordingActivity

        override fun onPlaybackComplete() {
            stopPlayback()
        }
    }

    /**
     * mRecordStart is set only after a successful start and reset to 0 by cancelRecording, so it
     * also marks whether a take exists.
     */
    private fun hasRecording(): Boolean = mRecordStart > 0

    /**
     * Reposts itself every 500 ms and keeps ticking until cancelUiTask removes it.
     */
    private val mChronometerProc = object : Runnable {
        override fun run() {
            updateChronometer()
            Util.runUiLater(500, this)
        }
    }

    private fun updateChronometer() {
        // Shows live elapsed time while recording and the player position while playing. Otherwise
        // it shows the last measured take length, which is 0 before any recording.
        val time = when {
            mIsRecording -> (SystemClock.elapsedRealtime() - mRecordStart).toInt()
            mPlaybackController.isPlaying -> mPlaybackController.position
            else -> mDuration
        }
        findViewById<TextView>(R.id.chronometer).text = Util.formatDuration(time)
    }

    private fun updateUi() {
        run {
            val isBusy = mIsRecording || mPlaybackController.isPlaying

            val resId =
                if (!isBusy) {
                    R.drawable.img_diamond_record
                } else {
                    R.drawable.img_diamond_record_disabled
                }
            findViewById<DiamondImageButton>(R.id.record_button).isEnabled = !isBusy
            findViewById<DiamondImageButton>(R.id.record_button).setImageDrawable(
                AppCompatResources.getDrawable(this, resId))
            showIf(findViewById(R.id.record_button_outline), !isBusy)
        }

        run {
            val isActive = mIsRecording || mPlaybackController.isPlaying

            findViewById<DiamondImageButton>(R.id.stop_button).isEnabled = isActive
            showIf(findViewById(R.id.stop_button_outline), isActive)
        }

        run {
            // Play needs a finished take with both recorder and player idle, so the buttons never
            // let recording and playback overlap.
            val canPlay = hasRecording() && !mIsRecording && !mPlaybackController.isPlaying
            findViewById<DiamondImageButton>(R.id.play_button).isEnabled = canPlay
            showIf(findViewById(R.id.play_button_outline), canPlay)
        }

        // The naming form appears only once a take exists.
        visibleIf(findViewById(R.id.input_frame), hasRecording())

        updateChronometer()
    }

    private fun startRecording() {
        val recorder = MediaRecorder()

        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            recorder.setOutputFile(Util.cachedFile(mFileName!!).absolutePath)
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            recorder.setAudioSamplingRate(44100)
            recorder.setAudioEncodingBitRate(128000)
            recorder.setAudioChannels(1)
            recorder.prepare()
            recorder.start()
        } catch (e: Exception) {
            Toast.makeText(this, R.string.failure_dialog_message, Toast.LENGTH_SHORT)
                .show()
            recorder.release()
            cancelRecording()
            return
        }

        mRecorder = recorder
        // Timing starts only after start() succeeds, so a failed attempt leaves hasRecording
        // false.
        mRecordStart = SystemClock.elapsedRealtime()
        mIsRecording = true

        Util.runUiLater(0, mChronometerProc)

        updateUi()
    }

    private fun stopRecording() {
        mRecorder?.let {
            // stop() is called only on a running recorder; otherwise release alone follows.
            if (mIsRecording) {
                it.stop()
            }
            it.release()
            mRecorder = null
        }
        // The duration is captured before the flag is cleared, so calling this while idle keeps
        // the last duration. Example: starting at 10000 ms elapsed and stopping at 13500 gives
        // 3500.
        if (mIsRecording) mDuration = (SystemClock.elapsedRealtime() - mRecordStart).toInt()
        mIsRecording = false

        Util.cancelUiTask(mChronometerProc)

        updateUi()
    }

    private fun startPlayback() {
        // Both setup and play must succeed; on either failure the ticker is not started and the UI
        // is unchanged.
        if (!mPlaybackController.setup(mFileName!!) || !mPlaybackController.play()) {
            Toast.makeText(this, R.string.record_sound_play_failed, Toast.LENGTH_SHORT).show()
            return
        }

        Util.runUiLater(0, mChronometerProc)

        updateUi()
    }

    private fun stopPlayback() {
        mPlaybackController.stop()

        Util.cancelUiTask(mChronometerProc)

        updateUi()
    }

    /**
     * Recording and playback are stopped before the file is deleted. The take is then zeroed, so
     * the form hides and the chronometer shows 0.
     */
    private fun cancelRecording() {
        stopRecording()
        stopPlayback()
        Util.deleteRecordFile(mFileName)
        mRecordStart = 0
        mDuration = 0
        updateUi()
    }

    override fun startUpload() {
        // Recorder and player are both stopped before the base upload begins.
        stopRecording()
        stopPlayback()
        super.startUpload()
    }

    override fun onUploadCanceled() {
        // A canceled upload discards the cached take.
        Util.deleteRecordFile(mFileName)
    }

    override fun setupInputForm() {
        super.setupInputForm()
        findViewById<TextView>(R.id.hint_message).
            setText(R.string.record_sound_name_hint)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Assigned before super.onCreate so the base setup already sees the file name.
        mFileName = Util.newFileName(RecordType.SOUND)
        super.onCreate(savedInstanceState)

        // Hardware volume keys adjust media volume on this screen, which is the stream used for
        // playback.
        volumeControlStream = AudioManager.STREAM_MUSIC

        findViewById<DiamondImageButton>(R.id.record_button)
            .onClick {
                startRecording()
            }
        findViewById<DiamondImageButton>(R.id.play_button)
            .onClick {
                startPlayback()
            }
        findViewById<DiamondImageButton>(R.id.stop_button)
            .onClick {
                // One stop button serves both modes, and mIsRecording decides which one it ends.
                if (mIsRecording) {
                    stopRecording()
                } else {
                    stopPlayback()
                }
            }

        mPlaybackController.attach(mPlaybackControllerLink)

        updateUi()

        // The buttons are wired before the permission check. If microphone access is refused, the
        // screen closes.
        checkPermissions(arrayOf(
            android.Manifest.permission.RECORD_AUDIO)) { granted ->
                if (!granted) {
                    Toast.makeText(this, R.string.record_sound_permission_failed,
                        Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
    }

    override fun onDestroy() {
        super.onDestroy()

        mPlaybackController.detach()

        // Releases any recorder still held when the screen is destroyed.
        stopRecording()
    }
}
