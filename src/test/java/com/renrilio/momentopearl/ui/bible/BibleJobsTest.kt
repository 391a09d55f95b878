/*
 * Drives the Bible screens end to end under Robolectric: each test opens BibleActivity, or reaches
 * it through a scanned gem, taps real views, and checks both the UI and the shared state behind
 * it, namely PlayerController, the stored BibleAudioEntry positions and Config. Media players are
 * collected by hostMedia in setUp, so every track lasts 60 s and the newest player is the one
 * checked. Background loads are awaited with waitFor, while playback time is advanced with idleFor
 * on the main looper's clock. Each test closes its own activities, and the player is stopped after
 * every test so no playback carries over.
 */
package com.renrilio.momentopearl.ui.bible

import android.app.Notification
import android.content.Intent
import android.graphics.Typeface
import android.media.MediaPlayer
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RobolectricTestRunner
import com.google.android.material.tabs.TabLayout
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.App
import com.renrilio.momentopearl.app.player.PlayerContext
import com.renrilio.momentopearl.app.player.PlayerController
import com.renrilio.momentopearl.app.player.PlayerService
import com.renrilio.momentopearl.data.BibleManager
import com.renrilio.momentopearl.data.model.bible.BibleAudioEntry
import com.renrilio.momentopearl.data.model.bible.BibleAudioEntry_
import com.renrilio.momentopearl.ui.bible.jesus.BibleJesusFilmActivity
import com.renrilio.momentopearl.ui.widget.ExpandableLayout
import com.renrilio.momentopearl.ui.widget.RotateDrawable
import com.renrilio.momentopearl.util.Config
import com.renrilio.momentopearl.util.Util
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config as RoboConfig
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.util.DataSource
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * ShadowLiveSurfaceView stands in for SurfaceView's shadow in every test here, so the promo and
 * film views can be given a real surface on demand.
 */
@RunWith(RobolectricTestRunner::class)
@RoboConfig(shadows = [ShadowLiveSurfaceView::class])
class BibleJobsTest {
    /**
     * A getter, so App.app() is read on each use rather than captured once.
     */
    private val app get() = App.app()
    /**
     * The live list filled by hostMedia's create listener, newest last, so players.last() is the
     * player the app is using now.
     */
    private lateinit var players: List<MediaPlayer>

    @Before
    fun setUp() {
        // Registered before any activity is built so no player is missed; the 60 s duration it
        // sets is what the timings in b3 and b6 rely on.
        players = hostMedia()
        Config.logout()
    }

    /**
     * PlayerController is shared by all tests, so playback left by one test is stopped before the
     * next begins.
     */
    @After
    fun stopPlayer() = PlayerController.stop()

    private fun openBible(): ActivityController<BibleActivity> = Robolectric.buildActivity(BibleActivity::class.java).setup()

    private fun BibleActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** Opens the navigator and waits for the books of the first tab. */
    private fun BibleActivity.showBooks(): RecyclerView {
        findViewById<View>(R.id.menu_item_bible).performClick()
        // Books load in the background, so the list is polled until the three books of the first
        // tab are laid out.
        waitFor("books") { findViewById<RecyclerView>(R.id.items)?.childCount == 3 }
        return findViewById(R.id.items)
    }

    /** Expands the book with a tap (collapsing it first if an earlier test left it open) and returns its chapter rows. */
    private fun expand(book: View): ViewGroup {
        repeat(if (book.findViewById<ExpandableLayout>(R.id.bible_group_expand_frame).isExpanded) 2 else 1) {
            book.findViewById<View>(R.id.bible_group_frame).performClick()
            // Half a second of looper time lets the expand or collapse animation finish; b2 then
            // expects expansion 1f.
            idleFor(500)
        }
        return book.findViewById(R.id.bible_group_items_frame)
    }

    /**
     * Reads the chapter's entry synchronously and returns its saved played position in
     * milliseconds; b3 and b6 use it to see what the player stored.
     */
    private fun played(chapter: String) = runBlocking { BibleManager.getAudioEntry(bibleEntry("Old Testament", "Genesis", chapter)) }.played

    /**
     * True only when the controller is playing and the newest player was given exactly this URL,
     * so an older player holding the URL does not count.
     */
    private fun playing(url: String) = PlayerController.isPlaying && shadowOf(players.last()).dataSource == DataSource.toDataSource(url)

    /**
     * Scanning the Bible gem starts BibleActivity; the menu uses the custom font, the Jesus promo
     * plays once it has a surface and is marked seen, and a second opening hides it.
     */
    @Test
    fun b1_bibleGemOpensTheMenuInTrajanWithItsPromoOnce() {
        val main = signedInMain()
        main.newIntent(scanned("B~ible~_01"))
        // Peeking leaves the intent queued so the next line can take it with nextStartedActivity.
        waitFor("bible gem") { shadowOf(main.get()).peekNextStartedActivity()?.component?.className == BibleActivity::class.java.name }
        val bible = Robolectric.buildActivity(BibleActivity::class.java, shadowOf(main.get()).nextStartedActivity).setup()
        val a = bible.get()
        assertEquals(a.getString(R.string.bible_menu_title), a.text(R.id.toolbar_title))
        // If the custom font were still the default typeface, the assertSame checks below would
        // hold trivially.
        assertNotEquals(Typeface.DEFAULT, Util.customFont)
        for (id in listOf(R.id.menu_item_jesus, R.id.menu_item_daily, R.id.menu_item_bible))
            assertSame(Util.customFont, a.findViewById<TextView>(id).typeface)

        idleFor(1000)
        val promo = a.findViewById<SurfaceView>(R.id.menu_jesus_promo)
        assertEquals(View.VISIBLE, promo.visibility)
        // Robolectric never creates a surface by itself; firing surfaceCreated is what lets the
        // promo player start.
        Shadow.extract<ShadowLiveSurfaceView>(promo).createSurface()
        waitFor("promo") { players.lastOrNull()?.isPlaying == true }
        assertTrue(Config.isJesusPromoSeen)
        bible.pause().stop().destroy()

        val again = openBible()
        idleFor(1500)
        assertEquals(View.GONE, again.get().findViewById<SurfaceView>(R.id.menu_jesus_promo).visibility)
        again.pause().stop().destroy()
        main.pause().stop().destroy()
    }

    @Test
    fun b2_navigatorShowsTestamentsBooksAndChaptersWithProgress() {
        // Genesis 2 is stored as heard for 60_000 ms before the activity opens, so its row later
        // reads 01:00 of 04:14.
        runBlocking {
            val heard = BibleManager.getAudioEntry(bibleEntry("Old Testament", "Genesis", "Genesis 2"))
            heard.played = 60_000
            BibleManager.saveAudioEntry(heard)
        }
        val bible = openBible()
        val a = bible.get()
        // Back before the navigator's load ends: the load then finds the fragment without a view.
        val crashes = ArrayList<Throwable>()
        val main = Thread.currentThread()
        val handler = main.uncaughtExceptionHandler
        // Exceptions thrown on the main thread while the looper runs are collected instead of
        // escaping; the old handler is restored before asserting there were none.
        main.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> crashes += e }
        a.findViewById<View>(R.id.menu_item_bible).performClick()
        // Adds the navigator fragment, and starts its load, before back removes it.
        a.supportFragmentManager.executePendingTransactions()
        a.onBackPressed()
        // Runs the pending main-looper work, including the load arriving after the fragment is
        // gone.
        idleFor(0)
        main.uncaughtExceptionHandler = handler
        assertEquals(emptyList<Throwable>(), crashes)
        val books = a.showBooks()
        val tabs = a.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("Old Testament", "New Testament"), (0..1).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(a.getString(R.string.bible_menu_bible), a.text(R.id.toolbar_title))
        // Re-read on each call because switching tabs rebinds the same rows.
        val names = { (0 until books.childCount).map { books.getChildAt(it).findViewById<TextView>(R.id.bible_group_name).text.toString() } }
        assertEquals(listOf("Genesis", "Exodus", "Ruth"), names())
        tabs.getTabAt(1)!!.select()
        waitFor("new testament") { names() == listOf("Matthew", "Mark", "John") }
        tabs.getTabAt(0)!!.select()
        waitFor("old testament") { names().first() == "Genesis" }

        val genesis = books.getChildAt(0)
        val chapters = expand(genesis)
        assertEquals(1f, genesis.findViewById<ExpandableLayout>(R.id.bible_group_expand_frame).expansion)
        assertEquals(90f, (genesis.findViewById<ImageView>(R.id.bible_group_chevron).drawable as RotateDrawable).angle)
        assertEquals(3, chapters.childCount)
        val row = { i: Int -> chapters.getChildAt(i) }
        // Durations arrive after the rows themselves, so all three must become visible before
        // their texts are read.
        waitFor("durations") { (0..2).all { row(it).findViewById<View>(R.id.item_duration).visibility == View.VISIBLE } }
        assertEquals("Genesis 1", row(0).findViewById<TextView>(R.id.item_name).text.toString())
        assertEquals("04:07", row(0).findViewById<TextView>(R.id.item_duration).text.toString())
        // Row 0 has nothing played and shows its length only; row 1 shows the 60_000 ms saved
        // above as 01:00 before its total.
        assertEquals("01:00 / 04:14", row(1).findViewById<TextView>(R.id.item_duration).text.toString())
        bible.pause().stop().destroy()
    }

    /**
     * After recreate the restored navigator reloads its books, and the back stack holds one entry
     * rather than a duplicate.
     */
    @Test
    fun b2_rotationKeepsTheNavigatorShown() {
        val bible = openBible()
        bible.get().showBooks()
        bible.recreate()
        waitFor("books again") { bible.get().findViewById<RecyclerView>(R.id.items)?.childCount == 3 }
        assertEquals(1, bible.get().supportFragmentManager.backStackEntryCount)
        bible.pause().stop().destroy()
    }

    @Test
    fun b3_chapterPlaysWithControlsThenTheNextOneInTheBackground() {
        val bible = openBible()
        val a = bible.get()
        expand(a.showBooks().getChildAt(0)).getChildAt(0).performClick()
        waitFor("Genesis 1") { playing("http://127.0.0.1/bible/ot/genesis/01.mp3") }
        assertEquals("Genesis 1", a.text(R.id.player_track_title))

        // Drains every started-service intent and keeps the last ACTION_START; Robolectric only
        // records services, so the test builds PlayerService from that intent itself.
        val started = generateSequence { shadowOf(app).nextStartedService }.last { it.action == PlayerService.ACTION_START }
        val service = Robolectric.buildService(PlayerService::class.java, started).create().startCommand(0, 1)
        waitFor("notification") { shadowOf(service.get()).lastForegroundNotification != null }
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Genesis 1", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Genesis", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        val seekBar = a.findViewById<SeekBar>(R.id.player_seekbar)
        // Seek bar progress is in seconds: forward moves 0 to 15, back returns 15 to 0.
        a.findViewById<View>(R.id.player_seek_forward).performClick()
        assertEquals(15, seekBar.progress)
        a.findViewById<View>(R.id.player_seek_back).performClick()
        assertEquals(0, seekBar.progress)
        // A user drag to 30 s; once the looper runs, the player sits between 30_000 and 30_999 ms.
        shadowOf(seekBar).onSeekBarChangeListener.onProgressChanged(seekBar, 30, true)
        assertEquals(30, seekBar.progress)
        idleFor(0)
        assertTrue(players.last().currentPosition in 30_000..30_999)

        // The notification's play button toggles: playing becomes paused, and the on-screen play
        // button resumes.
        service.withIntent(Intent(app, PlayerService::class.java).setAction(PlayerService.ACTION_PLAY_BUTTON)).startCommand(0, 2)
        assertEquals(PlayerContext.State.PAUSED, PlayerController.state)
        a.findViewById<View>(R.id.player_play).performClick()
        assertEquals(PlayerContext.State.PLAYING, PlayerController.state)

        // From 30 s, another 31 s runs past the 60 s end (61 s), so completion moves to Genesis 2
        // and saves Genesis 1 at over 30_000 ms.
        idleFor(31_000)
        waitFor("Genesis 2") { playing("http://127.0.0.1/bible/ot/genesis/02.mp3") }
        assertEquals("Genesis 2", a.text(R.id.player_track_title))
        assertTrue(played("Genesis 1") > 30_000)

        idleFor(5_000)
        // Replays the notification's delete intent, as a swipe-away would; after 5 s of Genesis 2
        // the stop saves at least 4_000 ms.
        service.withIntent(shadowOf(notification.deleteIntent).savedIntent).startCommand(0, 3)
        assertEquals(PlayerContext.State.STOPPED, PlayerController.state)
        waitFor("saved on stop") { played("Genesis 2") >= 4_000 }
        service.destroy()
        bible.pause().stop().destroy()
    }

    @Test
    fun b4_dailyReadingPlaysTodayAndBrowsesMonths() {
        val bible = openBible()
        val a = bible.get()
        a.findViewById<View>(R.id.menu_item_daily).performClick()
        val now = Calendar.getInstance()
        val month = now.get(Calendar.MONTH)
        val day = now.get(Calendar.DAY_OF_MONTH)
        // Day 1 is set before the month so the date cannot roll over: on the 31st, setting a
        // 30-day month alone lands in the next month.
        val name = { m: Int -> SimpleDateFormat("MMMM", Locale.US).format(Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); set(Calendar.MONTH, m) }.time) }
        // Calendar months are 0-based, hence month + 1; month and day are both padded to two
        // digits.
        waitFor("today") { playing(String.format("http://127.0.0.1/bible/daily/%02d/%02d.mp3", month + 1, day)) }
        assertEquals("${name(month)} $day", a.text(R.id.player_track_title))
        val days = a.findViewById<RecyclerView>(R.id.player_items).adapter!!
        waitFor("this month") { a.text(R.id.player_items_header_title) == name(month) }
        assertEquals(day, days.itemCount)
        val (prev, next, back) = listOf(R.id.player_items_header_prev, R.id.player_items_header_next, R.id.player_items_header_return).map { a.findViewById<View>(it) }
        // Showing the current month hides next and return; prev is hidden only when month is 0, so
        // the browsing steps run only when month > 0.
        assertEquals(View.INVISIBLE, next.visibility)
        assertEquals(View.INVISIBLE, back.visibility)
        assertEquals(if (month > 0) View.VISIBLE else View.INVISIBLE, prev.visibility)
        if (month > 0) {
            prev.performClick()
            waitFor("last month") { a.text(R.id.player_items_header_title) == name(month - 1) }
            // Day 1 minus one day is the last day of the previous month, so the count equals that
            // month's length, e.g. 28 for a non-leap February.
            assertEquals(Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.DAY_OF_MONTH, -1) }.get(Calendar.DAY_OF_MONTH), days.itemCount)
            assertEquals(View.VISIBLE, next.visibility)
            assertEquals(View.VISIBLE, back.visibility)
            next.performClick()
            waitFor("forward") { a.text(R.id.player_items_header_title) == name(month) }
            prev.performClick()
            waitFor("back again") { a.text(R.id.player_items_header_title) == name(month - 1) }
            back.performClick()
            waitFor("return") { a.text(R.id.player_items_header_title) == name(month) }
            assertEquals(day, days.itemCount)
        }
        bible.pause().stop().destroy()
    }

    /**
     * The film activity streams url_bible_jesus; after 10 s and closing it, the position is stored
     * under path jesusfilm and Config records jesusfilm as the last entry type.
     */
    @Test
    fun b5_jesusFilmPlaysOnItsSurfaceAndKeepsItsPosition() {
        val bible = openBible()
        bible.get().findViewById<View>(R.id.menu_item_jesus).performClick()
        val next = shadowOf(bible.get()).nextStartedActivity
        assertEquals(BibleJesusFilmActivity::class.java.name, next.component!!.className)
        val film = Robolectric.buildActivity(BibleJesusFilmActivity::class.java, next).setup()
        waitFor("film") { players.lastOrNull()?.isPlaying == true }
        assertEquals(DataSource.toDataSource(app.getString(R.string.url_bible_jesus)), shadowOf(players.last()).dataSource)
        idleFor(10_000)
        film.pause().stop().destroy()
        val box = App.objectBox().boxFor(BibleAudioEntry::class.java)
        // The position may be written after the film closes, so the box is polled.
        waitFor("saved position") { (box.query().equal(BibleAudioEntry_.path, "jesusfilm").build().findFirst()?.played ?: 0) >= 10_000 }
        assertEquals("jesusfilm", Config.getLastBibleEntryType())
        bible.pause().stop().destroy()
    }

    @Test
    fun b6_reopeningTheBibleResumesTheLastSession() {
        // Stores the film as the last entry, so opening the Bible forwards straight to
        // BibleJesusFilmActivity.
        Config.setLastBibleEntry("jesusfilm", "")
        var bible = openBible()
        assertEquals(BibleJesusFilmActivity::class.java.name, shadowOf(bible.get()).nextStartedActivity.component!!.className)
        bible.pause().stop().destroy()

        bible = openBible()
        expand(bible.get().showBooks().getChildAt(0)).getChildAt(1).performClick()
        waitFor("Genesis 2") { playing("http://127.0.0.1/bible/ot/genesis/02.mp3") }
        // 40 s stays inside the 60 s track, so Genesis 2 is still current when play is tapped to
        // pause it.
        idleFor(40_000)
        bible.get().findViewById<View>(R.id.player_play).performClick()
        waitFor("saved on pause") { played("Genesis 2") >= 39_000 }
        bible.pause().stop().destroy()
        // Closing the activity stops the player, so the resume below must come from the saved
        // position.
        assertEquals(PlayerContext.State.STOPPED, PlayerController.state)

        bible = openBible()
        // No tap here: opening alone restarts Genesis 2 from at least 39_000 ms.
        waitFor("resumed") { playing("http://127.0.0.1/bible/ot/genesis/02.mp3") }
        assertEquals("Genesis 2", bible.get().text(R.id.player_track_title))
        assertTrue(players.last().currentPosition >= 39_000)
        bible.pause().stop().destroy()
    }
}
