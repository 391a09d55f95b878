/*
 * Loads gzipped JSON trees of Bible entries from the app assets, hangs each one under a shared
 * in-memory root and links tree nodes to audio records kept in an ObjectBox box. Trees load lazily
 * per content type through ensureRootLoadedFor, and findEntry and getNextEntry then walk them.
 * Daily months are built on demand: one node per day with a stream URL from a string template,
 * each paired with its stored audio record to fill in its length. The Jesus film record is cached
 * in memory after its first lookup and saved again from a coroutine on the main dispatcher.
 */
package com.renrilio.momentopearl.data

import android.content.Context
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.app.App
import com.renrilio.momentopearl.data.model.bible.BibleAudioEntry
import com.renrilio.momentopearl.data.model.bible.BibleAudioEntry_
import com.renrilio.momentopearl.data.model.bible.BibleEntry
import com.google.gson.GsonBuilder
import io.objectbox.Box
import io.objectbox.query.Query
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.Locale
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object BibleManager {
    const val CONTENT_JESUS_FILM = "jesusfilm"
    const val SLOT_OLD_TESTAMENT = 1
    const val SLOT_NEW_TESTAMENT = 2
    const val MONTH_CURRENT = -1

    const val PATH_SEPARATOR = ':'

    private const val ENTITY_JESUS_FILM = "jesusfilm"
    private const val FILE_BIBLE_DATA = "bible.data"
    private const val FILE_DAILY_BIBLE_DATA = "daily.data"
    private const val ENTITY_ROOT = "ROOT"

    /**
     * Parent of every loaded tree, so findEntry searches all content types at once; sRootMap keeps
     * each tree's top node by type.
     */
    private val sRoot = BibleEntry().apply {
        title = ENTITY_ROOT
        children = ArrayList<BibleEntry>()
    }

    private val sRootMap = HashMap<BibleAudioEntry.ContentType, BibleEntry>()

    /**
     * Filled by the first getJesusFilmAudioEntry call and never cleared afterwards.
     */
    private var sJesusAudioEntry: BibleAudioEntry? = null

    suspend fun saveAudioEntry(entry: BibleAudioEntry): Long {
        return withContext(Dispatchers.IO) {
            val box: Box<BibleAudioEntry> = App.objectBox()
                .boxFor(BibleAudioEntry::class.java)
            box.put(entry)
        }
    }

    internal suspend fun readRootFromAssets(fileName: String): BibleEntry {
        // Gson reads only fields marked with Expose; parsing runs on the IO dispatcher while the
        // stream is open, and use closes the asset stream afterwards.
        return App.app().assets.open(fileName).use {
            val reader = InputStreamReader(GZIPInputStream(it))
            val gson = GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create()
            withContext(Dispatchers.IO) {
                gson.fromJson(reader, BibleEntry::class.java)
            }
        }
    }

    suspend fun ensureRootLoadedFor(type: BibleAudioEntry.ContentType): BibleEntry {
        sRootMap[type]?.let { return it }

        val fileName = when (type) {
            BibleAudioEntry.ContentType.THE_BIBLE -> FILE_BIBLE_DATA
            BibleAudioEntry.ContentType.DAILY_BIBLE -> FILE_DAILY_BIBLE_DATA
        }

        val result = readRootFromAssets(fileName)

        sRoot.addChild(result)
        sRootMap[type] = result

        return result
    }

    suspend fun getAudioEntry(entry: BibleEntry): BibleAudioEntry {
        return withContext(Dispatchers.IO) {
            val box: Box<BibleAudioEntry> = App.objectBox()
                .boxFor(BibleAudioEntry::class.java)

            val query: Query<BibleAudioEntry> = box.query()
                .equal(BibleAudioEntry_.path, entry.path)
                .build()

            query.use {
                // Missing records are created and stored on first lookup, so callers always get a
                // persisted entry. One transaction keeps two lookups at once from making two.
                val result: BibleAudioEntry = box.store.callInTx {
                    it.findFirst() ?: BibleAudioEntry.from(entry).also { box.put(it) }
                }

                // The tree node is attached on every return, including records that were already
                // in the box.
                result.entry = entry
                result
            }
        }
    }

    fun findEntry(path: String): BibleEntry? {
        return sRoot.findChild(path)
    }

    suspend fun getCurrentDailyEntry(): BibleEntry {
        val month: BibleEntry = getDailyMonth()

        val dayOfMonth = Calendar.getInstance().let { it.get(Calendar.DAY_OF_MONTH) }

        // The day is looked up by month id, separator and day number; for example, month id 3 and
        // day 5 give 3:5.
        return month.findChild(month.id + PATH_SEPARATOR + dayOfMonth) ?:
            throw RuntimeException("Daily entry not found: ${month.title}/$dayOfMonth")
    }

    suspend fun getDailyMonth(month: Int = MONTH_CURRENT): BibleEntry {
        val root: BibleEntry = ensureRootLoadedFor(BibleAudioEntry.ContentType.DAILY_BIBLE)

        val c: Calendar = Calendar.getInstance()

        // Calendar.MONTH counts from 0, so January is 0, and a passed month must use the same
        // numbering; setting it moves c to that month for the day count below.
        val actualMonth: Int = if (month == MONTH_CURRENT) {
            c.get(Calendar.MONTH)
        } else {
            c.set(Calendar.MONTH, month)
            month
        }

        val monthId = actualMonth.toString()
        // A month already built is returned as is; otherwise it is built once and attached to the
        // daily root.
        root.findChild(root.id + PATH_SEPARATOR + monthId)?.let {
            return it
        }

        // Starting from day 1 keeps the month addition from rolling over; the day after that step
        // back is the last day of the month, for example 29 for February in a leap year.
        c.set(Calendar.DAY_OF_MONTH, 1)
        c.add(Calendar.MONTH, 1)
        c.add(Calendar.DAY_OF_MONTH, -1)
        val daysInMonth: Int = c.get(Calendar.DAY_OF_MONTH)
        val monthName: String = SimpleDateFormat("MMMM", Locale.US).format(c.time)

        // The anonymous subclass fixes the id to the month number.
        val res: BibleEntry = object : BibleEntry() {
            override fun getIdUncached(): String = monthId
        }

        res.title = monthName
        res.children = ArrayList<BibleEntry>()
        root.addChild(res)

        val context: Context = App.app()
        val urlTemplate = context.getString(R.string.url_bible_daily_template)

        for (i: Int in 1 .. daysInMonth) {
            val day: BibleEntry = object : BibleEntry() {
                override fun getIdUncached(): String = i.toString()
                // The template gets a one-based month and the day; month 0, day 3 gives the
                // arguments 1 and 3.
                override fun getStreamUrlUncached(): String = String.format(urlTemplate, actualMonth + 1, i)
            }

            day.title = "$monthName $i"
            res.addChild(day)

            // getting durations
            val audio = getAudioEntry(day)
            // The duration is divided by 1000; for example, 90500 becomes "90.5".
            day.length = (audio.duration / 1000f).toString()
        }

        return res
    }

    /**
     * Follows first children down for level steps, giving null if the tree is shallower than that.
     */
    private fun diveToLevel(entry: BibleEntry?, level: Int): BibleEntry? {
        var current: BibleEntry? = entry
        var lev = level

        while (current != null) {
            if (lev == 0) {
                return current
            }

            current = current.children?.firstOrNull()
            --lev
        }

        return null
    }

    /**
     * Without a next sibling, climbs the ancestors while counting levels, then descends from the
     * first ancestor sibling back to the current depth; the last chapter of a book leads to the
     * first chapter of the next book.
     */
    fun getNextEntry(current: BibleEntry, contentType: BibleAudioEntry.ContentType): BibleEntry? {
        current.nextSibling?.let { return it }

        val root = sRootMap[contentType]

        var c: BibleEntry? = current
        var level = 0

        while (true) {
            val parent = c?.parent ?: return null
            // Stopping at the tree's top node keeps the walk from crossing into another content
            // type's tree under sRoot.
            if (parent === root) {
                return null
            }

            ++level
            parent.nextSibling?.let {
                return diveToLevel(it, level)
            }

            c = parent
        }
    }

    suspend fun getJesusFilmAudioEntry(): BibleAudioEntry {
        sJesusAudioEntry?.let { return it }

        val result = withContext(Dispatchers.IO) {
            val box: Box<BibleAudioEntry> = App.objectBox()
                .boxFor(BibleAudioEntry::class.java)

            val query: Query<BibleAudioEntry> = box.query()
                .equal(BibleAudioEntry_.path, ENTITY_JESUS_FILM)
                .build()

            query.use {
                // A missing record is created with the fixed path and stored.
                it.findFirst() ?:
                    BibleAudioEntry(ENTITY_JESUS_FILM).also { box.put(it) }
            }
        }

        sJesusAudioEntry = result

        return result
    }

    fun saveJesusFilmAudioEntry(): Job {
        // The job runs in GlobalScope, not tied to any lifecycle; it puts the cached object back,
        // storing any changes made to it in memory.
        return GlobalScope.launch(Dispatchers.Main) {
            val audioEntry = getJesusFilmAudioEntry()
            saveAudioEntry(audioEntry)
        }
    }
}
