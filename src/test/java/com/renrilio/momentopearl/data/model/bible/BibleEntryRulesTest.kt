/*
 * Checks how a BibleEntry tree names and finds its nodes. A path joins ids from the root with
 * colons, and findChild resolves a path that starts at the node it is called on. Stream URLs and
 * durations are derived from each entry's file and length.
 */
package com.renrilio.momentopearl.data.model.bible

import org.robolectric.RobolectricTestRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(RobolectricTestRunner::class)
class BibleEntryRulesTest {
    private fun entry(title: String, file: String? = null, length: String? = null) = BibleEntry().also {
        it.title = title
        it.file = file
        it.length = length
        it.children = ArrayList()
    }

    @Test
    fun idsPathsAndChildLookup() {
        val root = entry("Root")
        val book = entry("Book")
        val first = entry("Chapter 1", "b/1.mp3", "90.5")
        root.addChild(book)
        book.addChild(first)
        // An id the test knows in advance, so ids stay the same from run to run.
        assertEquals("2B1F94EF23B79BF90EB891CAE1DF7A90", book.id)
        assertEquals("${root.id}:${book.id}:${first.id}", first.path)
        assertSame(first, root.findChild(first.path))
        assertSame(first, book.findChild("${book.id}:${first.id}"))
        // A path must start with the id of the node searched, so the full path fails from book.
        assertNull(book.findChild(first.path))
        assertNull(root.findChild("${root.id}:${book.id}:nothing"))

        // a child added after a lookup is found as well
        val second = entry("Chapter 2")
        // second is added after lookups have already run, and it is still found, indexed 1 and
        // linked as first's next sibling.
        book.addChild(second)
        assertSame(second, root.findChild(second.path))
        assertEquals(1, second.index())
        assertSame(second, first.nextSibling)
        assertNull(second.nextSibling)
    }

    @Test
    fun streamAndLengthComeFromTheData() {
        // The file path is joined to the stream base; no file gives an empty URL.
        assertEquals("http://127.0.0.1/bible/b/1.mp3", entry("A", "b/1.mp3").streamUrl)
        assertEquals("", entry("B").streamUrl)
        // Length is seconds as text, so "90.5" is 90 500 ms, and text that cannot be parsed gives
        // 0.
        assertEquals(90_500, entry("C", length = "90.5").duration)
        assertEquals(0, entry("D", length = "n/a").duration)
    }
}
