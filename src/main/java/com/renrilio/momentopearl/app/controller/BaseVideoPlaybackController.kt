/*
 * Drives one MediaPlayer shown on a SurfaceView and reports position and play state to the
 * attached view. onAttach finds the surface and registers a callback. Once the surface exists, a
 * coroutine on the activity builds the entry, and setupPlayer prepares the player asynchronously.
 * The prepared listener applies any pending seek, saves the entry, sizes the surface, and then
 * resumes playback or refreshes the info. While playing, a self-reposting runnable pushes
 * PlayingInfo, and onDetach either pauses (remembering whether to resume) or saves the position
 * and releases the player.
 */
package com.renrilio.momentopearl.app.controller

import android.graphics.Point
import android.media.MediaPlayer
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.data.model.BasePlayerEntry
import com.renrilio.momentopearl.util.Util
import com.renrilio.momentopearl.util.get
import kotlinx.coroutines.launch

// Base controller to implement video playback events processing
abstract class BaseVideoPlaybackController : BaseController<BaseVideoPlaybackController.IView>() {

    // Base interface that declares methods that must implement activity to interact with this controller

    /** Implements interface that contains methods to interact with view (activity for this controller) */
    interface IView : BaseController.IView {
        /** Passes current playing info */
        fun updatePlayingInfo(info: PlayingInfo)
        /** Shows/hides progressbar to indicate some background process */
        fun showProgress(show: Boolean)
        fun switchFullscreen(fullscreen: Boolean)
    }

    // Presenter classes that contain data to pass to view

    /** Class to keep playing info */
    class PlayingInfo(val started: Boolean) : BasePlayerEntry()

    /**
     * Delay passed to Util.runUiLater between chronometer ticks.
     */
    private val DELAY_TICK: Long = 500

    /**
     * Set in onAttach when the display is wider than tall, for example 1920x1080 gives true;
     * onBackPressed reads it.
     */
    private var mFullscreen = false

    private var mSurface: SurfaceView? = null
    private lateinit var mEntry: BasePlayerEntry
    private var mPlayer: MediaPlayer? = null
    private var mPlaying = false
    /**
     * Clearing the prepared flag also drops any pending seek, so a released player never passes a
     * stale target to the next one.
     */
    private var mPrepared = false
        set(value) {
            field = value
            if (!value) {
                mSeekAfterPrepare = 0
            }
        }

    /**
     * Target stored by seekTo before preparation. The prepared listener applies it only when it is
     * greater than zero, so a pending seek to 0 keeps the entry's saved position.
     */
    private var mSeekAfterPrepare = 0
    /**
     * Set by a non-destroying onDetach (to the playing state) and by onBackPressed, and cleared by
     * pause; setupSurface resumes when it is true.
     */
    private var mResumeOnAttach = false

    /**
     * Stops repeating as soon as the player is no longer prepared; otherwise it reports and posts
     * itself again, so one schedule keeps ticks running until stopChronometer.
     */
    private val mChronometerProc = object : Runnable {
        override fun run() {
            if (!mPrepared) {
                return
            }
            updatePlayingInfo()
            scheduleChronometer()
        }
    }

    /**
     * Cancels before posting, so restarting the ticks after resume or seek keeps a single pending
     * tick.
     */
    private fun scheduleChronometer() {
        stopChronometer()
        Util.runUiLater(DELAY_TICK, mChronometerProc)
    }

    private fun stopChronometer() {
        Util.cancelUiTask(mChronometerProc)
    }

    /**
     * Stores the position in mEntry even with no view attached, so later saves use it. For
     * example, at 12000 of 60000 ms while playing, the view gets played 12000, duration 60000,
     * started true.
     */
    private fun updatePlayingInfo() {
        val player = mPlayer ?: return
        mEntry.played = player.currentPosition
        val present = mView ?: return
        val info = PlayingInfo(mPlaying)
        info.played = mEntry.played
        info.duration = player.duration
        present.updatePlayingInfo(info)
    }

    /**
     * Stops ticks so none reports mid-seek; mEntry.played is not changed here, and callers restart
     * ticks if playing.
     */
    private fun seekInternal(seek: Int) {
        if (!mPrepared) {
            return
        }
        stopChronometer()
        mPlayer?.seekTo(seek)
    }

    /**
     * Before preparation the target is only remembered: seekTo(30000) stores 30000, which the
     * prepared listener copies into mEntry.played and seeks to.
     */
    fun seekTo(seek: Int) {
        if (!mPrepared) {
            mSeekAfterPrepare = seek
            return
        }
        seekInternal(seek)
        if (mPlaying) {
            scheduleChronometer()
        }
    }

    /**
     * Does nothing unless prepared and paused; reports at once, then starts periodic ticks.
     */
    fun resume() {
        if (!mPrepared || mPlaying) {
            return
        }
        mPlaying = true
        mPlayer?.start()
        updatePlayingInfo()
        scheduleChronometer()
    }

    /**
     * Clears mResumeOnAttach so an explicit pause stays paused after reattach; info is sent after
     * the ticks stop, carrying started=false.
     */
    fun pause() {
        if (!mPrepared || !mPlaying) {
            return
        }
        mPlaying = false
        mResumeOnAttach = false
        mPlayer?.pause()
        stopChronometer()
        updatePlayingInfo()
    }

    fun togglePlaying() {
        if (mPlaying) {
            pause()
        } else {
            resume()
        }
    }

    /**
     * Hook for subclasses to size the surface to the video; the default delegates to
     * Util.adjustVideoSurface.
     */
    protected open fun measureVideoSurface(surface: SurfaceView, player: MediaPlayer) {
        Util.adjustVideoSurface(surface, player)
    }

    /**
     * Needs a prepared player and an attached view. It hides the progress shown in onAttach, then
     * either resumes the remembered playback or just refreshes the info.
     */
    private fun setupSurface(surface: SurfaceView) {
        if (!mPrepared) {
            return
        }
        val player = mPlayer ?: return
        val present = mView ?: return
        measureVideoSurface(surface, player)
        if (mResumeOnAttach) {
            resume()
        } else {
            updatePlayingInfo()
        }
        present.showProgress(false)
    }

    /**
     * surfaceCreated rebuilds mEntry through the subclass before binding the player, so mEntry is
     * initialised before setupPlayer reads it. surfaceDestroyed only detaches the display and
     * keeps the player.
     */
    private val mSurfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            val present = mView ?: return
            present.activity.launch {
                mEntry = createAudioEntry()
                mSurface?.let { setupPlayer(it) }
            }
        }

        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {

        }

        override fun surfaceDestroyed(holder: SurfaceHolder) {
            mPlayer?.let { it.setDisplay(null) }
        }
    }

    /**
     * The first call creates the player, sets the data source and starts asynchronous preparation;
     * later calls reuse the existing player and only run setupSurface.
     */
    fun setupPlayer(surface: SurfaceView) {
        var player = mPlayer
        if (player == null) {
            player = MediaPlayer()
            player.setDataSource(getDataSource())
            player.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
                override fun onPrepared(player: MediaPlayer) {
                    // mPrepared must be true first, because seekInternal and setupSurface return
                    // early otherwise. The duration is filled only when the entry has none.
                    mPrepared = true
                    if (mEntry.duration == 0) {
                        mEntry.duration = player.duration
                    }
                    if (mSeekAfterPrepare > 0) {
                        mEntry.played = mSeekAfterPrepare
                        mSeekAfterPrepare = 0
                    }
                    saveChangedAudioEntry()
                    seekInternal(mEntry.played)
                    setupSurface(surface)
                    onPrepared()
                }
            })
            player.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
                override fun onCompletion(player: MediaPlayer) {
                    // Records the full duration as the played position before pausing and saving.
                    mEntry.played = player.duration
                    pause()
                    saveChangedAudioEntry()
                }
            })
            player.setOnErrorListener(object : MediaPlayer.OnErrorListener {
                override fun onError(mp: MediaPlayer?, what: Int, extra: Int): Boolean {
                    this@BaseVideoPlaybackController.onError()
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener.
                    return true
                }
            })
            try {
                // If prepareAsync throws, progress is hidden and the onError hook runs.
                player.prepareAsync()
            } catch (e: Exception) {
                mView?.showProgress(false)
                onError()
            }
            mPlayer = player
        } else {
            setupSurface(surface)
        }
    }

    override fun onAttach(view: BaseVideoPlaybackController.IView) {
        // Check size to determine if we are in fullscreen mode
        val display = Point()
        view.activity.window.windowManager.defaultDisplay.getSize(display)
        mFullscreen = display.x > display.y
        if (mFullscreen) {
            // hide nav bars
            view.activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_FULLSCREEN
        }
        // show progress
        view.showProgress(true)
        // prepare surface
        mSurface = getSurfaceView()?.also {
            it.holder.addCallback(mSurfaceCallback)
            // addCallback does not report a surface that already exists, so surfaceCreated is
            // invoked directly.
            if (it.holder.surface != null) {
                mSurfaceCallback.surfaceCreated(it.holder)
            }
        }
    }

    override fun onDetach(view: BaseVideoPlaybackController.IView, isDestroying: Boolean) {
        stopChronometer()
        // The position is saved only when prepared. Setting mPrepared to false also clears any
        // pending seek.
        if (isDestroying) {
            mPlayer?.let {
                if (mPrepared) {
                    mEntry.played = it.currentPosition
                    saveChangedAudioEntry()
                }
                it.release()
                mPlayer = null
                mPrepared = false
                mPlaying = false
            }
            mSurface?.let {
                it.holder.removeCallback(mSurfaceCallback)
                mSurface = null
            }
        } else {
            // pause clears mResumeOnAttach, so the playing state is captured before the call and
            // restored after it.
            val oldPlaying = mPlaying
            pause()
            mResumeOnAttach = oldPlaying
        }
    }

    fun onBackPressed(): Boolean {
        // In fullscreen, asks the view to leave fullscreen and returns false; otherwise marks
        // playback to resume and returns true.
        if (mFullscreen) {
            mView?.switchFullscreen(false)
            return false
        } else {
            mResumeOnAttach = true
        }
        return true
    }

    override fun showProgress() {
        mView?.showProgress(true)
    }

    override fun hideProgress() {
        mView?.showProgress(false)
    }

    /**
     *  Methods to override in child classes
     */

    protected open fun getSurfaceView(): SurfaceView? {
        // Looks for R.id.video_surface in the window's decor view; returns null when no view is
        // attached.
        val window = mView?.activity?.get()?.window
        return window?.decorView?.findViewById(R.id.video_surface)
    }

    // Code to execute just after player is prepared
    protected open fun onPrepared() {

    }

    // Code to execute on player error
    protected open fun onError() {

    }

    // Request to create entry to use (must be implemented in derived class)
    protected abstract suspend fun createAudioEntry(): BasePlayerEntry

    /**
     * Empty by default; called after preparation, on completion, and on a destroying detach.
     */
    protected open fun saveChangedAudioEntry() {

    }

    // Code to execute get id for accessing player data source
    protected abstract fun getDataSource(): String

}
