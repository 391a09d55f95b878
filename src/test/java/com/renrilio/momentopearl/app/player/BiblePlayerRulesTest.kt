/*
 * Follows PlayerController, a shared player, through a listener that records every context state
 * it reports, including null when no context remains. hostMedia sets up the media the entries
 * play, and bibleEntry looks up a chapter by its titles. Because the controller outlives each
 * test, tearDown removes the listener and stops playback.
 */
package com.renrilio.momentopearl.app.player

import org.robolectric.RobolectricTestRunner
import com.renrilio.momentopearl.app.player.PlayerContext.State
import com.renrilio.momentopearl.data.model.bible.BibleAudioEntry
import com.renrilio.momentopearl.data.model.bible.BibleAudioEntry.ContentType
import com.renrilio.momentopearl.ui.bible.bibleEntry
import com.renrilio.momentopearl.ui.bible.hostMedia
import com.renrilio.momentopearl.ui.bible.idleFor
import com.renrilio.momentopearl.ui.bible.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class BiblePlayerRulesTest {
    /**
     * Every state reported, in order; null means the listener was given no context.
     */
    private val states = ArrayList<State?>()
    private var audio: BibleAudioEntry? = null
    private val listener = object : PlayerController.OnContextChangedListener {
        override fun onContextChanged(context: PlayerContext?) {
            states += context?.state
            // Keeps the last known audio when a context arrives without one, so position checks
            // still work after a cleared context.
            audio = context?.audio ?: audio
        }
        override fun onAudioPositionChanged(audio: BibleAudioEntry) { this@BiblePlayerRulesTest.audio = audio }
    }

    @After
    fun tearDown() {
        PlayerController.removeContextChangedListener(listener)
        PlayerController.stop()
    }

    @Test
    fun stateFollowsPrepareTogglesSeeksAndStop() {
        hostMedia(300_000)
        PlayerController.addContextChangedListener(listener)
        PlayerController.play(bibleEntry("Old Testament", "Ruth", "Ruth 1"), ContentType.THE_BIBLE, PlayerController.PlayFrom.Start)
        waitFor("playing") { PlayerController.isPlaying }
        // distinct() hides repeated reports; the order must be no context, then buffering, then
        // playing.
        assertEquals(listOf(null, State.BUFFERING, State.PLAYING), states.distinct())

        PlayerController.togglePause()
        assertEquals(State.PAUSED, PlayerController.state)
        // Seeking while paused leaves the player paused.
        PlayerController.seekBack()
        assertEquals(State.PAUSED, PlayerController.state)
        PlayerController.togglePause()
        assertEquals(State.PLAYING, PlayerController.state)

        // A seek back from near the start stops at zero. From 180 000 ms a seek forward lands at
        // 187 000, so the forward step is 7 000 ms.
        PlayerController.seekBack()
        assertEquals(0, audio!!.played)
        PlayerController.seekTo(180_000)
        PlayerController.seekForward()
        assertEquals(187_000, audio!!.played)

        PlayerController.stop()
        assertEquals(State.STOPPED, PlayerController.state)
        // Stopping reports a null context last.
        assertNull(states.last())
    }

    @Test
    fun aPlayerErrorStopsPlaybackAndItsClock() {
        val players = hostMedia()
        PlayerController.addContextChangedListener(listener)
        PlayerController.play(bibleEntry("New Testament", "Mark", "Mark 1"), ContentType.THE_BIBLE)
        waitFor("playing") { PlayerController.isPlaying }
        // ASSERT turns any call made on the player in a state that forbids it into an
        // AssertionError, so after the error the player must be left alone.
        shadowOf(players.last()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT)
        shadowOf(players.last()).invokeErrorListener(1, 0)
        // Two seconds of looper time let any position clock fire; the state must stay stopped and
        // the last report null.
        idleFor(2_000)
        assertEquals(State.STOPPED, PlayerController.state)
        assertNull(states.last())
    }
}
