/*
 * Tracks which audio entry the player holds. Once attach registers with PlayerController, each
 * context or position change stores the entry and passes it to registered listeners. detach undoes
 * the registration and drops every listener.
 */
package com.renrilio.momentopearl.app.player

import com.renrilio.momentopearl.data.model.bible.BibleAudioEntry
import com.renrilio.momentopearl.util.Listeners

class PlayerObserver {

  interface OnAudioChangedListener {
    fun onAudioChanged(audio: BibleAudioEntry?)
  }

  private val mListeners = Listeners<OnAudioChangedListener>()
  /**
   * This is null until the first callback, and again whenever the context is cleared.
   */
  private var currentAudio: BibleAudioEntry? = null
  fun getCurrentAudio() = currentAudio
  private val mPlayerContextChangeListener = object : PlayerController.OnContextChangedListener {
    override fun onAudioPositionChanged(audio: BibleAudioEntry) = setAudio(audio)
    override fun onContextChanged(context: PlayerContext?) = setAudio(context?.audio)
  }

  private fun setAudio(audio: BibleAudioEntry?) {
    currentAudio = audio
    // Listeners receive the value just stored, which may be null.
    mListeners.notify { it.onAudioChanged(currentAudio) }
  }

  fun attach(): PlayerObserver {
    PlayerController.addContextChangedListener(mPlayerContextChangeListener)
    return this
  }

  fun detach() {
    PlayerController.removeContextChangedListener(mPlayerContextChangeListener)
    mListeners.clear()
  }

  fun addAudioChangedListener(listener: OnAudioChangedListener) =
    mListeners.register(listener)

}
