/*
 * Shows one Bible entry in a list row, with its title, and keeps the row's playing icon, progress
 * bar and time label in step with the shared player observer. The holder registers its listener
 * once, at construction. Each bind and each audio change goes through updateAudio. That method
 * hides the progress and time, toggles the icon, and then either draws the current audio at once
 * or loads the entry's audio asynchronously in the activity's scope. updateAudioSync does the
 * drawing and ignores any audio whose path differs from the bound entry's, since a row can be
 * rebound while a load is pending.
 */
package com.renrilio.momentopearl.ui.bible

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.player.PlayerController
import com.renrilio.momentopearl.app.player.PlayerObserver
import com.renrilio.momentopearl.data.BibleManager
import com.renrilio.momentopearl.data.model.bible.BibleAudioEntry
import com.renrilio.momentopearl.data.model.bible.BibleEntry
import com.renrilio.momentopearl.util.Util
import com.renrilio.momentopearl.util.activity
import com.renrilio.momentopearl.util.hide
import com.renrilio.momentopearl.util.onClick
import com.renrilio.momentopearl.util.show
import com.renrilio.momentopearl.util.showIf
import kotlinx.coroutines.launch

class BibleItemViewHolder(private val mOuterFrame: View, private val mFrame: View, private val mPlayerObserver: PlayerObserver, itemClickListener: (BibleEntry) -> Unit) {
    private var mEntry: BibleEntry? = null
    /**
     * True after a refresh with non-null audio, so the listener clears a row that stops being
     * current exactly once instead of on every later change.
     */
    private var mWasPlaying: Boolean = false

    private val mObserver = object : PlayerObserver.OnAudioChangedListener {
        override fun onAudioChanged(audio: BibleAudioEntry?) {
            // Only the row whose path matches the current audio redraws with it; a row that was
            // showing playback is reset, and all other rows ignore the change.
            if (isEntryPlaying()) {
                updateAudio(audio)
            } else if (mWasPlaying) {
                updateAudio(null)
            }
        }
    }

    init {
        mFrame.setOnClickListener(onClick {
            mEntry?.let { itemClickListener(it) }
        })

        mPlayerObserver.addAudioChangedListener(mObserver)
    }

    /**
     * Matches by path, and returns false when no entry is bound or nothing is current.
     */
    private fun isEntryPlaying() : Boolean {
        val path = mEntry?.path ?: return false
        return path == mPlayerObserver.getCurrentAudio()?.path
    }

    private fun getAudioIfCurrentlyPlaying() : BibleAudioEntry? {
        return if (isEntryPlaying()) mPlayerObserver.getCurrentAudio() else null
    }

    /**
     * The path check drops results from an asynchronous load that finishes after the holder was
     * rebound to another entry.
     */
    internal fun updateAudioSync(audio: BibleAudioEntry) {
        if (audio.entry.path != mEntry?.path) {
            return
        }

        // Прогресс
        if (audio.duration <= 0) { // Длительность неизвестна
            return
        }

        // Before layout the width is zero, so the call retries later on the UI thread until the
        // row has been measured.
        if (mOuterFrame.width == 0) {
            Util.runUiLater { updateAudioSync(audio) } // Ждём загрузки layout
            return
        }

        // Clamping keeps leftPercent from going negative; e.g. duration 200, played 50 gives
        // leftPercent 0.75, and a 400 px row gives rightMargin 300, so the bar covers the left
        // quarter.
        val played = audio.played.coerceAtMost(audio.duration)
        val leftPercent = 1f - played.toFloat() / audio.duration
        val rightMargin = (mOuterFrame.width * leftPercent).toInt()
        (mFrame.findViewById<View>(R.id.item_progress).layoutParams as ViewGroup.MarginLayoutParams).rightMargin = rightMargin
        show(mFrame.findViewById(R.id.item_progress))

        // Время
        val builder = StringBuilder()
        // Shows "played / duration" once playback has advanced, otherwise only the duration.
        if (played > 0) {
            builder.append(Util.formatDuration(played)).append(" / ")
        }
        builder.append(Util.formatDuration(audio.duration))

        show(mFrame.findViewById(R.id.item_duration))
        mFrame.findViewById<TextView>(R.id.item_duration).text = builder.toString()
    }

    private fun updateAudio(currentAudio: BibleAudioEntry?) {
        val entry = mEntry ?: return

        // Hidden first so that a row whose duration is unknown shows neither field after the early
        // return in updateAudioSync.
        hide(mFrame.findViewById(R.id.item_duration))
        hide(mFrame.findViewById(R.id.item_progress))

        mWasPlaying = currentAudio != null
        mFrame.findViewById<ImageView>(R.id.item_playing).showIf(mWasPlaying)

        if (currentAudio != null) { // Сейчас играет!
            val img = if (PlayerController.isPlaying)
                R.drawable.vector_play
            else
                R.drawable.vector_pause
            mFrame.findViewById<ImageView>(R.id.item_playing).setImageDrawable(AppCompatResources.getDrawable(mFrame.context, img))
            updateAudioSync(currentAudio)
        } else { // Сейчас не играет
            // With no activity, nothing is loaded and both fields stay hidden.
            activity(mOuterFrame)?.launch { // Загружаем аудио асинхронно
                val audio = BibleManager.getAudioEntry(entry)
                updateAudioSync(audio)
            }
        }
    }

    fun bind(entry: BibleEntry) {
        // Must be set before updateAudio, which reads it both for the playing check and for the
        // load.
        mEntry = entry

        // Заголовок и длительность
        mFrame.findViewById<TextView>(R.id.item_name).text = entry.title
        updateAudio(getAudioIfCurrentlyPlaying())
    }
}
