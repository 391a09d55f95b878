/*
 * Bundles one audio entry and its content type with a playback state. Only the state can change
 * after construction.
 */
package com.renrilio.momentopearl.app.player

import com.renrilio.momentopearl.data.model.bible.BibleAudioEntry

class PlayerContext(
  val audio: BibleAudioEntry,
  val contentType: BibleAudioEntry.ContentType,
  var state: State
) {

  override fun toString(): String {
    return "{ state: $state, contentType: $contentType, audio: $audio }"
  }

  enum class State {
    STOPPED,
    PLAYING,
    BUFFERING,
    PAUSED
  }
}
