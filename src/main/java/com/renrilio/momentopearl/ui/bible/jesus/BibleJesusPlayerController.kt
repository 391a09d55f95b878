/*
 * Configures the film player as a singleton controller. It loads its audio entry from BibleManager
 * and its stream URL from a string resource, and it saves changed entries back through
 * BibleManager. Playback resumes as soon as preparation finishes.
 */
package com.renrilio.momentopearl.ui.bible.jesus

import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.App
import com.renrilio.momentopearl.app.controller.BaseVideoPlaybackController
import com.renrilio.momentopearl.data.BibleManager
import com.renrilio.momentopearl.data.model.bible.BibleAudioEntry

object BibleJesusPlayerController: BaseVideoPlaybackController() {
	override suspend fun createAudioEntry(): BibleAudioEntry = BibleManager.getJesusFilmAudioEntry()
	override fun onPrepared() {
		resume()
	}
	override fun getDataSource() = App.app().getString(R.string.url_bible_jesus)
	override fun saveChangedAudioEntry() { BibleManager.saveJesusFilmAudioEntry() }
}
