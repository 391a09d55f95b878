package com.renrilio.momentopearl.ui.playback

import com.renrilio.momentopearl.util.Util

/**
 * A runnable used by [PlaybackFragment.SoundPresenter].
 *
 * Updates the chronometer, then schedules itself to run again after 50 ms.
 *
 * @param presenter the sound presenter.
 */
internal class ChronometerProcRunnable(

    private val presenter: PlaybackFragment.SoundPresenter

) : Runnable {

    override fun run() {
        presenter.updateChronometer()
        // Re-posts itself, so this repeats every 50 ms, about 20 times a second, with no stop
        // condition of its own.
        Util.runUiLater(50, this)
    }

}
