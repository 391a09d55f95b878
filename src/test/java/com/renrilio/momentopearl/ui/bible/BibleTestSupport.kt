package com.renrilio.momentopearl.ui.bible

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.renrilio.momentopearl.data.BibleManager
import com.renrilio.momentopearl.data.model.bible.BibleAudioEntry.ContentType
import com.renrilio.momentopearl.data.model.bible.BibleEntry
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSurfaceView
import java.time.Duration

/** Runs the main looper until [cond] holds, letting background (IO) work finish meanwhile. */
fun waitFor(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        Thread.sleep(5)
    }
}

fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Every media file plays [durationMs]; returns the players the app creates, newest last. */
fun hostMedia(durationMs: Int = 60_000): List<MediaPlayer> {
    val players = ArrayList<MediaPlayer>()
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(durationMs, 0) }
    ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
    return players
}

/** The entry reached from the Bible root through the given titles, e.g. "Old Testament", "Genesis". */
fun bibleEntry(vararg titles: String): BibleEntry = runBlocking {
    titles.fold(BibleManager.ensureRootLoadedFor(ContentType.THE_BIBLE)) { e, t -> e.children!!.first { it.title == t } }
}

/** A SurfaceView whose surface exists, as on a device once the window is shown. */
@Implements(SurfaceView::class)
class ShadowLiveSurfaceView : ShadowSurfaceView() {
    private val liveHolder = object : FakeSurfaceHolder() {
        private val surface = Surface(SurfaceTexture(0))
        override fun getSurface() = surface
    }

    @Implementation
    override fun getHolder(): SurfaceHolder = liveHolder

    fun createSurface() = liveHolder.callbacks.toList().forEach { it.surfaceCreated(liveHolder) }
}
