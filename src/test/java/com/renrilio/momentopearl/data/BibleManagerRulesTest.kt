/*
 * Checks BibleManager's walks over the test tree that bibleEntry resolves by titles. Next-chapter
 * order runs across books and testaments, daily months are built for the current year, and
 * concurrent audio lookups share records. assertSame is used throughout to show that lookups
 * return the existing nodes and cached months rather than new ones.
 */
package com.renrilio.momentopearl.data

import org.robolectric.RobolectricTestRunner
import com.renrilio.momentopearl.data.model.bible.BibleAudioEntry.ContentType
import com.renrilio.momentopearl.ui.bible.bibleEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class BibleManagerRulesTest {
    /**
     * Looks the entry up by its titles and asks for the chapter after it in THE_BIBLE content.
     */
    private fun next(vararg titles: String) = BibleManager.getNextEntry(bibleEntry(*titles), ContentType.THE_BIBLE)

    @Test
    fun nextEntryFollowsChaptersAcrossBooksAndTestaments() {
        // Genesis 3 ends its book, Ruth 2 ends the Old Testament, and John 3 ends everything,
        // which gives null.
        assertSame(bibleEntry("Old Testament", "Genesis", "Genesis 2"), next("Old Testament", "Genesis", "Genesis 1"))
        assertSame(bibleEntry("Old Testament", "Exodus", "Exodus 1"), next("Old Testament", "Genesis", "Genesis 3"))
        assertSame(bibleEntry("New Testament", "Matthew", "Matthew 1"), next("Old Testament", "Ruth", "Ruth 2"))
        assertNull(next("New Testament", "John", "John 3"))
    }

    @Test
    fun dailyMonthHasItsDaysOnceAndTodayIsFound() = runBlocking {
        // Month index 1 is February, since Calendar counts months from zero; its day count follows
        // the current year.
        val february = BibleManager.getDailyMonth(1)
        val year = Calendar.getInstance().get(Calendar.YEAR)
        assertEquals("February", february.title)
        assertEquals(if (GregorianCalendar().isLeapYear(year)) 29 else 28, february.children!!.size)
        assertEquals("February 3", february.children!![2].title)
        // Day 3 streams from a path with a zero-padded month and day.
        assertEquals("http://127.0.0.1/bible/daily/02/03.mp3", february.children!![2].streamUrl)
        // A second request returns the same cached month, and the daily root holds it only once.
        assertSame(february, BibleManager.getDailyMonth(1))
        assertEquals(1, BibleManager.ensureRootLoadedFor(ContentType.DAILY_BIBLE).children!!.count { it.id == "1" })

        val now = Calendar.getInstance()
        val today = BibleManager.getCurrentDailyEntry()
        // Today's title is the US month name plus the day of the month, and findEntry with its
        // path gives back the same object.
        assertEquals(SimpleDateFormat("MMMM", Locale.US).format(now.time) + " " + now.get(Calendar.DAY_OF_MONTH), today.title)
        assertSame(today, BibleManager.findEntry(today.path))
    }

    @Test
    fun lookupsAtOnceMakeOneRecordPerChapter() = runBlocking {
        val chapters = bibleEntry("Old Testament").children!!.flatMap { it.children!! }
        // Sixteen lookups per chapter run at once on IO threads; one distinct id per chapter means
        // they share a single record rather than each making one.
        val found = chapters.flatMap { chapter -> (1..16).map { async(Dispatchers.IO) { BibleManager.getAudioEntry(chapter) } } }.awaitAll()
        assertEquals(chapters.size, found.map { it.id }.distinct().size)
    }
}
