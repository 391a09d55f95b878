/*
 * Robolectric tests that run the playback screen end to end. Each test signs in a fresh account
 * and stores a gem's parts through GemManager. Where a part has a file, the test also stores it
 * with the upload helper. It then scans the gem from the main screen and checks the pages of the
 * playback ViewPager. The helpers above the class share one path: upload fills storage and clears
 * the cache so the screen must download; media and the Robolectric shadows give players their
 * durations and decoders; play opens the screen; and page, at and on look views up only on the
 * page being shown. Each test registers durations and decoders before it calls play.
 */
package com.renrilio.momentopearl.ui.playback

import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaFormat
import android.os.SystemClock
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.SeekBar
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.viewpager.widget.ViewPager
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.data.GemManager
import com.renrilio.momentopearl.ui.MainActivity
import com.renrilio.momentopearl.ui.gemlist.idle
import com.renrilio.momentopearl.ui.gemlist.newEmail
import com.renrilio.momentopearl.ui.gemlist.next
import com.renrilio.momentopearl.ui.gemlist.scan
import com.renrilio.momentopearl.ui.gemlist.signedIn
import com.renrilio.momentopearl.ui.gemlist.started
import com.renrilio.momentopearl.ui.gemlist.str
import com.renrilio.momentopearl.ui.gemlist.tap
import com.renrilio.momentopearl.ui.gemlist.text
import com.renrilio.momentopearl.ui.gemlist.views
import com.renrilio.momentopearl.ui.gemlist.waitFor
import com.renrilio.momentopearl.ui.gemlist.writeText
import com.renrilio.momentopearl.util.Util
import com.renrilio.momentopearl.util.helper.S3Helper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Puts [bytes] in storage under [key] through S3Helper, as the app uploads, and leaves no cached copy. */
internal fun upload(key: String, bytes: ByteArray) {
    // S3Helper.upload takes only a key, so the bytes are first written to that key's cached file,
    // the file it sends from.
    Util.cachedFile(key).writeBytes(bytes)
    // Stays null until onComplete answers, so waitFor holds until the transfer ends either way,
    // and the assertion then fails the test on a false result.
    var done: Boolean? = null
    S3Helper.upload(key, object : S3Helper.TransferCallback {
        override fun onProgress(percent: Int) {}
        override fun onComplete(success: Boolean) { done = success }
    })
    waitFor { done != null }
    assertTrue(done!!)
    // Removing the cached copy makes the screen download the file itself; p2 finds the cached file
    // again only after the image shows.
    Util.cachedFile(key).delete()
}

/** Scans [gem] from the main screen and opens the playback screen it starts. */
internal fun play(main: ActivityController<MainActivity>, gem: String): PlaybackActivity {
    scan(main, gem)
    return next<PlaybackActivity>(main.get()).also { it.views() }
}

/** The page on screen. */
internal fun PlaybackActivity.page(): View {
    val pager = views().let { findViewById<ViewPager>(R.id.view_pager) }
    // ViewPager places its children side by side one page width apart and scrolls to the current
    // one, so the shown page is the child whose left edge equals scrollX, whatever the child
    // order. With 480-pixel pages and item 1 current, scrollX is 480 and the child at left 480 is
    // returned; first throws if none matches.
    return (0 until pager.childCount).map { pager.getChildAt(it) }.first { it.left == pager.scrollX }
}

/**
 * Looks only inside the shown page, because the neighbouring pages the pager keeps hold views with
 * the same ids.
 */
internal fun <V : View> PlaybackActivity.at(id: Int): V = page().findViewById(id)
internal fun PlaybackActivity.on(id: Int) = at<View>(id)

/** Tells Robolectric's MediaPlayer the cached [key] lasts [ms]. */
internal fun media(key: String, ms: Int) =
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Util.cachedFile(key).absolutePath), ShadowMediaPlayer.MediaInfo(ms, 0))

/** A finger dragging across [view] from its left edge to [fraction] of its width. */
internal fun View.drag(fraction: Float) {
    // All three events share one down time, so they form one gesture.
    val t = SystemClock.uptimeMillis()
    val y = height / 2f
    // The player finishes each seek between the finger's moves, as frames pass on a device
    listOf(MotionEvent.ACTION_DOWN to 1f, MotionEvent.ACTION_MOVE to width * fraction, MotionEvent.ACTION_UP to width * fraction).forEach { (action, x) ->
        dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        idle()
    }
}

/**
 * A 4×4 image compressed to PNG, which ignores the quality argument; p6 compares the shared file
 * with png().size, so every call must give bytes of the same length.
 */
internal fun png(): ByteArray = java.io.ByteArrayOutputStream().also { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()

/** A device's SurfaceView holder has a Surface (valid once drawn); Robolectric's has none. */
@Implements(SurfaceView::class)
class ShadowVideoSurface : ShadowSurfaceView() {
    private val holder = object : FakeSurfaceHolder() { override fun getSurface() = Surface() }
    @Implementation override fun getHolder(): SurfaceHolder = holder
}

@RunWith(RobolectricTestRunner::class)
class PlaybackJobsTest {
    @Test
    fun p1TextShowsUrlOpensInTheBrowserAndTitleFollowsTheSwipe() {
        val main = signedIn(newEmail())
        writeText("gem-t", "hello")
        runBlocking { GemManager.writeGemLink("gem-t", "127.0.0.1/page") }
        val play = play(main, "gem-t")
        // The text is page 1 of 2; the link stored with it makes the second page.
        assertEquals(str(R.string.playback_title_multiple, 1, 2), play.title)
        assertEquals("hello", play.page().text(R.id.text))

        // Jumps to the link page without a smooth scroll, so one idle settles it.
        play.findViewById<ViewPager>(R.id.view_pager).setCurrentItem(1, false)
        idle()
        assertEquals(str(R.string.playback_title_multiple, 2, 2), play.title)
        val browser = started(play)
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(Uri.parse("http://127.0.0.1/page"), browser.data)
    }

    @Test
    fun p1PagesKeptThroughARotationStillOpenWhenSwipedTo() {
        val main = signedIn(newEmail())
        writeText("gem-r", "hello")
        runBlocking { GemManager.writeGemLink("gem-r", "127.0.0.1/page") }
        scan(main, "gem-r")
        // The activity is built from the intent the main screen started, instead of being taken
        // with next, so that the controller can recreate it as a rotation would.
        val play = Robolectric.buildActivity(PlaybackActivity::class.java, started(main.get())).setup()
        play.get().views()
        play.recreate().get().views()

        // The pages rebuilt after recreate must still start the browser when the link page comes
        // up.
        play.get().findViewById<ViewPager>(R.id.view_pager).setCurrentItem(1, false)
        idle()
        assertEquals(Uri.parse("http://127.0.0.1/page"), started(play.get()).data)
    }

    @Test
    fun p2ImageIsDownloadedAndShownAndAFailedLoadReloads() {
        val main = signedIn(newEmail())
        runBlocking { GemManager.writeGemPhoto("gem-i", "pic", "pic.png") }
        val play = play(main, "gem-i")
        // pic.png is not in storage yet, so the first load fails and the reload frame shows.
        waitFor { play.on(R.id.reload_frame).isShown }

        upload("pic.png", png())
        // Once the file is uploaded, the reload must fetch it, fill the progress bar to 100 and
        // leave a cached copy.
        play.on(R.id.reload_button).tap()
        waitFor { play.on(R.id.image).isShown }
        assertTrue(play.at<ImageView>(R.id.image).drawable != null)
        assertEquals(100, play.at<ProgressBar>(R.id.progress).progress)
        assertTrue(Util.cachedFile("pic.png").exists())
    }

    @Test
    fun p5PdfIsDownloadedAndShown() {
        val main = signedIn(newEmail())
        // A minimal PDF body with two page objects, which the screen reports as "2 pages".
        upload("doc.pdf", "%PDF-1.4\n1 0 obj << /Type /Page >> endobj\n2 0 obj << /Type /Page >> endobj\n%%EOF".toByteArray())
        runBlocking { GemManager.writeGemPdf("gem-f", "doc", "doc.pdf") }
        val play = play(main, "gem-f")
        waitFor { play.on(R.id.content).isShown }
        assertEquals("2 pages", play.page().text(R.id.content))
    }

    @Test
    fun p6ShareHandsTextOrTheCachedFileToAnotherApp() {
        // The shared copy is looked up under externalCacheDir below, so external storage is
        // mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val main = signedIn(newEmail())
        writeText("gem-h", "note")
        upload("pic.png", png())
        runBlocking { GemManager.writeGemPhoto("gem-h", "pic", "pic.png") }
        val play = play(main, "gem-h")

        play.on(R.id.record_share).tap()
        // The started intent wraps the send intent in EXTRA_INTENT, as a chooser does; the text
        // page shares its text rather than a file.
        val text = started(play).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, text.action)
        assertEquals("note", text.getStringExtra(Intent.EXTRA_TEXT))

        play.findViewById<ViewPager>(R.id.view_pager).setCurrentItem(1, false)
        // The test waits for the share button to show on the photo page before tapping it.
        waitFor { play.on(R.id.record_share).isShown }
        play.on(R.id.record_share).tap()
        val file = started(play).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/*", file.type)
        val uri = file.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The image goes out as a content Uri under the app's provider authority, with read
        // permission granted to the receiver.
        assertEquals("com.renrilio.momentopearl.provider", uri.authority)
        assertTrue(file.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The copy in externalCacheDir, named by the Uri's last segment, must be as long as the
        // uploaded image.
        assertEquals(png().size.toLong(), java.io.File(play.externalCacheDir, uri.lastPathSegment!!).length())
    }

    @Test
    fun p3SoundPlaysPausesSeeksAndDrawsItsGraph() {
        val main = signedIn(newEmail())
        // 5 s of a 8 kHz mono tone; Robolectric's extractor and a pass-through decoder stand in for the device's
        val pcm = ByteArray(80_000) { if (it % 40 < 20) 40 else -40 }
        upload("short.aac", pcm)
        // The contents of long.aac never matter: its 120,000 ms come from media below, and only
        // short.aac is given an extractor track.
        upload("long.aac", ByteArray(64))
        runBlocking {
            // The long sound is written first, and the first page shown is the two-minute one.
            GemManager.writeGemSound("gem-s", "long", "long.aac")
            GemManager.writeGemSound("gem-s", "short", "short.aac")
        }
        media("long.aac", 120_000)
        media("short.aac", 5_000)
        // KEY_DURATION is in microseconds, so 5,000,000 is the 5 s of the tone.
        val format = MediaFormat.createAudioFormat("audio/mp4a-latm", 8000, 1).apply { setLong(MediaFormat.KEY_DURATION, 5_000_000L) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(Util.cachedFile("short.aac").absolutePath), format, pcm)
        // The decoder copies each input buffer to its output unchanged, so the graph is drawn from
        // the raw bytes above.
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })
        val play = play(main, "gem-s")

        val chronometer = { play.page().text(R.id.chronometer) }
        waitFor { play.on(R.id.content_frame).isShown }
        // 120,000 ms in minutes and seconds is 02:00.
        assertEquals("02:00", play.page().text(R.id.duration_label))
        idle(2000)
        // Two seconds after opening, the chronometer reads 00:02, so the sound plays without a
        // tap; after the tap, two more seconds leave it at 00:02.
        assertEquals("00:02", chronometer())
        play.on(R.id.play_button).tap()
        idle(2000)
        assertEquals("00:02", chronometer())
        val seekBar = play.at<SeekBar>(R.id.sound_progress)
        assertEquals(120_000, seekBar.max)
        seekBar.drag(0.5f)
        // Half of 120,000 is 60,000; the check only asks for more than a quarter of the bar.
        assertTrue(seekBar.progress > 30_000)
        assertEquals(Util.formatDuration(seekBar.progress), chronometer())

        play.findViewById<ViewPager>(R.id.view_pager).setCurrentItem(1, false)
        waitFor { play.on(R.id.sound_graph).isShown }
        // Drawing the graph leaves a .peaks file beside the cached sound.
        assertTrue(java.io.File(Util.cachedFile("short.aac").absolutePath + ".peaks").length() > 2)
        play.on(R.id.play_button).tap()
        play.on(R.id.sound_graph).drag(0.5f)
        // Dragging the graph to half of the 5 s sound seeks to about 2,500 ms, which shows as
        // 00:02 because formatDuration drops fractions of a second.
        assertEquals("00:02", chronometer())
    }

    @Test
    @Config(shadows = [ShadowVideoSurface::class])
    fun p4VideoPlaysPausesAndSeeks() {
        val main = signedIn(newEmail())
        upload("clip.mp4", ByteArray(64))
        // A .mov recording is kept in storage under the video extension
        runBlocking { GemManager.writeGemVideo("gem-v", "clip", "clip.mov") }
        media("clip.mp4", 60_000)
        val play = play(main, "gem-v")
        val timer = { play.page().text(R.id.player_control_timer) }
        waitFor { play.on(R.id.content_frame).isShown }
        waitFor { play.on(R.id.player_control_play).isShown }
        // 3,200 ms of idling reads 00:03 with the fraction dropped; the video starts without a
        // tap, and the tap below freezes the timer.
        idle(3200)
        assertEquals("00:03", timer())

        play.on(R.id.player_control_play).tap()
        idle(3200)
        assertEquals("00:03", timer())
        val seekBar = play.at<SeekBar>(R.id.player_control_seekbar)
        // The seek bar counts milliseconds, up to the 60,000 given to media.
        assertEquals(60_000, seekBar.max)
        seekBar.drag(0.5f)
        play.on(R.id.player_control_play).tap()
        assertEquals(Util.formatDuration(seekBar.progress), timer())
        // Half of 60,000 is 30,000; only more than a quarter is required.
        assertTrue(seekBar.progress > 15_000)
        // A seek while playing keeps the position running on
        seekBar.drag(0.1f)
        play.on(R.id.player_control_play).tap()
        seekBar.drag(0.1f)
        val sought = seekBar.progress
        idle(2200)
        // Over 2,200 ms of idling the bar must move 1.8 to 2.2 s past sought, so playback runs on
        // after the last seek, and the timer must keep up with it.
        assertEquals(2.0, (seekBar.progress - sought) / 1000.0, 0.2)
        assertEquals(Util.formatDuration(seekBar.progress), timer())
    }
}
