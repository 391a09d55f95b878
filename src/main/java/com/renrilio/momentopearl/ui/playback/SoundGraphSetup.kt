/*
 * Passes the presenter's controller and drag listener to the graph's setup and returns its result.
 */
package com.renrilio.momentopearl.ui.playback

import com.renrilio.momentopearl.ui.widget.SoundGraphView

internal suspend fun PlaybackFragment.SoundPresenter.setupSoundGraph(
    graph: SoundGraphView
): Boolean {
    return graph.setup(mController, mDragListener)
}
