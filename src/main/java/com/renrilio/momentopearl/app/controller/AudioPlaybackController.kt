/*
 * Wraps one MediaPlayer to play a cached audio file for an attached view, keeping prepared,
 * playing and paused flags so that calls made out of order are ignored. setup must succeed before
 * play, seek or pause have any effect. Stopping reports completion to the view, and detaching
 * while destroying releases the player for good.
 */
package com.renrilio.momentopearl.app.controller

import android.media.MediaPlayer
import com.renrilio.momentopearl.util.Util
import java.io.File

class AudioPlaybackController : BaseController<AudioPlaybackController.IView>()
{
    interface IView : BaseController.IView
    {
        fun onPlaybackComplete()
    }

    private val mPlayer = MediaPlayer()

    lateinit var audioFile : File private set

    var isPlaying : Boolean = false
        private set
    var isPrepared : Boolean = false
        private set

    private var isPaused : Boolean = false

    fun setup(fileName: String) : Boolean
    {
        isPrepared = false

        // Reset clears the previous source so that setDataSource can be called again when setup is
        // repeated.
        mPlayer.reset()

        audioFile = Util.cachedFile(fileName)

        mPlayer.setDataSource(audioFile.absolutePath)

        mPlayer.setOnCompletionListener {
            stop()
        }

        try
        {
            mPlayer.prepare()

            isPrepared = true
            return true
        }
        catch(e : Exception)
        {
            return false
        }
    }

    fun play() : Boolean
    {
        if(!isPrepared || isPlaying)
            return false

        try
        {
            // A paused track resumes where it stopped; otherwise playback restarts from the
            // beginning.
            if(!isPaused)
                mPlayer.seekTo(0)

            mPlayer.start()
            isPlaying = true
            isPaused = false
        }
        catch(e : Exception)
        {
            stop()
        }

        return isPlaying
    }

    val position: Int
        get() = mPlayer.currentPosition

    val duration: Int
        get() = mPlayer.duration

    fun seekTo(ts : Int)
    {
        if(isPrepared)
            mPlayer.seekTo(ts)
    }

    fun seekToFraction(fraction: Float)
    {
        if(!isPrepared)
            return

        val factor = fraction.coerceIn(0.0f, 1.0f)
        // For example, a 40000 ms track at fraction 0.25 seeks to 10000 ms; values outside 0 to 1
        // are clamped first.
        val ms = (duration * factor).toInt()

        mPlayer.seekTo(ms)
    }

    fun pause()
    {
        if(!isPrepared)
            return

        stop()
        // Set after stop(), because stop clears isPaused.
        isPaused = true
    }

    fun stop()
    {
        if(!isPrepared)
            return

        if(isPlaying)
        {
            isPlaying = false
            mPlayer.pause()
            mView?.onPlaybackComplete()
        }

        isPaused = false
    }

    override fun onDetach(view: IView, isDestroying: Boolean)
    {
        stop()
        if (isDestroying)
            mPlayer.release()
        isPrepared = false
    }
}
