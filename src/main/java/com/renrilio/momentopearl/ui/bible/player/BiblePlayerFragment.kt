/*
 * Drives the Bible audio player screen: track title, seek bar, elapsed and remaining times,
 * play/pause and seek buttons, and a list of entries. It registers a context listener with
 * PlayerController in onViewCreated and removes it in onDestroyView. On each context change the
 * listener picks a content presenter matching the context's content type, sets it up against the
 * view, and then refreshes all controls. The presenter is created with this fragment and can fill
 * the header, info lines, list entries and scroll position through the public setters. Seek
 * tracking state keeps position updates from moving the seek bar while the user drags it.
 */
package com.renrilio.momentopearl.ui.bible.player

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.App
import com.renrilio.momentopearl.app.player.PlayerContext
import com.renrilio.momentopearl.app.player.PlayerController
import com.renrilio.momentopearl.data.model.bible.BibleAudioEntry
import com.renrilio.momentopearl.data.model.bible.BibleEntry
import com.renrilio.momentopearl.ui.bible.BaseBibleFragment
import com.renrilio.momentopearl.ui.bible.BibleFragmentOwner
import com.renrilio.momentopearl.util.Util
import com.renrilio.momentopearl.util.onClick
import com.renrilio.momentopearl.util.showIf
import com.renrilio.momentopearl.util.visibleIf

class BiblePlayerFragment : BaseBibleFragment<BibleFragmentOwner>() {

    override val mContentViewId: Int = R.layout.fragment_bible_player

    /**
     * Stays false until the first context callback, so even an empty presenter whose type never
     * changes still gets setup called once.
     */
    private var mPresenterSetup = false

    /**
     * True while the user drags the seek bar; updateAudioPosition then leaves the bar's progress
     * alone so the thumb follows the finger.
     */
    private var mSeekTracking = false

    /**
     * Starts empty and is replaced, never changed in place, whenever the content type changes or
     * the context becomes null.
     */
    private var mPresenter = BiblePlayerContentPresenter.createEmpty(this)

    private val mAdapter = object : BiblePlayerAdapter() {
        override fun onItemSelected(entry: BibleEntry) {
            // Taps are ignored while the presenter is empty, since there is no content type to
            // pass to the player.
            if (!mPresenter.isEmpty) {
                PlayerController.play(entry, mPresenter.contentType,
                        PlayerController.PlayFrom.StartIfTheSame)
            }
        }
    }

    private val mAudioContextChangedListener = object : PlayerController.OnContextChangedListener {
        override fun onContextChanged(context: PlayerContext?) {
            var changed = false
            // A null context resets to an empty presenter only if one is not already in place; a
            // non-null context with the same content type keeps the current presenter.
            if (context == null) {
                if (!mPresenter.isEmpty) {
                    mPresenter = BiblePlayerContentPresenter.createEmpty(this@BiblePlayerFragment)
                    changed = true
                }
            } else if (!mPresenter.isOfType(context.contentType)) {
                mPresenter = BiblePlayerContentPresenter.of(context.contentType, this@BiblePlayerFragment)
                changed = true
            }

            // view!! relies on the callback arriving while the view exists, which holds between
            // registration in onViewCreated and removal in onDestroyView.
            if (changed || !mPresenterSetup) {
                mPresenter.setup(view!!)
                mPresenterSetup = true
                view?.findViewById<RelativeLayout>(R.id.player_items_header)?.apply {
                    showIf(mPresenter.hasHeader)
                }
            }
            // Runs on every callback, changed or not, so title, buttons and position always
            // reflect the latest context.
            update(context)
        }

        // Position ticks refresh only the seek bar and time labels, not the title or buttons.
        override fun onAudioPositionChanged(audio: BibleAudioEntry) {
            updateAudioPosition(audio)
        }
    }

    private val mSeekListener = object : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
            // Seek bar progress is in seconds, the player works in milliseconds
            if (fromUser)
                // For example, progress 75 seeks to 75000 ms.
                PlayerController.seekTo(progress * 1000)
        }

        override fun onStartTrackingTouch(seekBar: SeekBar) {
            mSeekTracking = true
        }

        override fun onStopTrackingTouch(seekBar: SeekBar) {
            mSeekTracking = false
        }
    }

    private fun updateAudioPosition(audio: BibleAudioEntry?) {
        val elapsed = audio?.played ?: 0
        // Remaining time, shown as a negative value
        val left = elapsed - (audio?.duration ?: 0)

        // With null audio the bar keeps its last progress, while both labels fall back to zero.
        if (audio != null && !mSeekTracking) {
            view?.findViewById<AppCompatSeekBar>(R.id.player_seekbar)?.apply {
                progress = audio.played / 1000
            }
        }

        view?.findViewById<TextView>(R.id.player_track_elapsed)?.apply {
            text = Util.formatDuration(elapsed)
        }
        view?.findViewById<TextView>(R.id.player_track_left)?.apply {
            text = Util.formatDuration(left)
        }
    }

    private fun update(context: PlayerContext?) {
        val audio = context?.audio
        view?.findViewById<TextView>(R.id.player_track_title)?.apply {
            text = audio?.entry?.title
        }

        // While buffering, a spinner replaces the play button and the seek buttons are hidden.
        val buffering = PlayerController.isBuffering
        view?.findViewById<ProgressBar>(R.id.player_buffering_progress)?.showIf(buffering)
        view?.findViewById<ImageView>(R.id.player_play)?.visibleIf(!buffering)
        view?.findViewById<ImageView>(R.id.player_seek_back)?.showIf(!buffering)
        view?.findViewById<ImageView>(R.id.player_seek_forward)?.showIf(!buffering)

        // The icon is chosen only when not buffering: pause while playing, play in any other
        // state.
        if (!buffering) {
            val drawableId =
                    if (PlayerController.state == PlayerContext.State.PLAYING) R.drawable.vector_pause
                    else R.drawable.vector_play
            view?.findViewById<ImageView>(R.id.player_play)?.apply {
                setImageDrawable(AppCompatResources.getDrawable(App.app(), drawableId))
            }
        }

        if (audio != null) {
            // Max is set in seconds to match the progress units; integer division truncates, so
            // duration 125400 gives 125.
            view?.findViewById<AppCompatSeekBar>(R.id.player_seekbar)!!.max = audio.duration / 1000
        }

        // The presenter learns the current entry before the position labels are refreshed.
        mPresenter.setCurrentEntry(audio?.entry)
        updateAudioPosition(audio)
    }

    fun setHeaderTitle(title: String) {
        view?.findViewById<TextView>(R.id.player_items_header_title)?.apply {
            text = title
        }
    }

    /**
     * A zero resource id means absent: the narrator line is hidden, and the promo keeps whatever
     * text it already had.
     */
    fun setInfoLines(title: Int, narrator: Int, promo: Int) {
        activity?.setTitle(title)
        if (narrator != 0) {
            view?.findViewById<TextView>(R.id.player_narrator_info)!!.apply {
                setText(narrator)
            }
        }
        view?.findViewById<View>(R.id.player_narrator_info)!!.showIf(narrator != 0)

        if (promo != 0) {
            view?.findViewById<TextView>(R.id.player_promo)!!.apply {
                setText(promo)
            }
        }
    }

    /**
     * The optional filter gets each entry with its level and is passed through to the adapter
     * unchanged.
     */
    fun setAdapterEntry(entry: BibleEntry?,
                        childFilterProc: ((entry: BibleEntry, level: Int) -> Boolean)? = null) {
        mAdapter.setEntry(entry, childFilterProc)
    }

    fun scrollToItem(position: Int) {
        view?.findViewById<RecyclerView>(R.id.player_items)?.apply {
            scrollToPosition(position)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<RecyclerView>(R.id.player_items)!!.apply {
            layoutManager = LinearLayoutManager(view.context)
            adapter = mAdapter.attach()
        }
        requireView().findViewById<AppCompatSeekBar>(R.id.player_seekbar)!!.apply {
            setOnSeekBarChangeListener(mSeekListener)
        }

        requireView().findViewById<TextView>(R.id.player_items_header_title)!!.apply {
            typeface = Util.customFont
        }

        requireView().findViewById<View>(R.id.player_play)!!.apply {
            onClick(PlayerController::togglePause)
        }
        requireView().findViewById<View>(R.id.player_seek_back)!!.apply {
            onClick(PlayerController::seekBack)
        }
        requireView().findViewById<View>(R.id.player_seek_forward)!!.apply {
            onClick(PlayerController::seekForward)
        }

        // Registered last, so any callback finds the list, seek bar and buttons already wired.
        PlayerController.addContextChangedListener(mAudioContextChangedListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        mAdapter.detach()
        // Unregistering here stops callbacks that would hit view!! after the view is gone.
        PlayerController.removeContextChangedListener(mAudioContextChangedListener)
        // Playback that is paused or idle is stopped with the screen, while audio that is playing
        // keeps going.
        if (!PlayerController.isPlaying)
            PlayerController.stop()
    }
}
