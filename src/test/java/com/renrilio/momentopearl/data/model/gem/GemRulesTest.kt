/*
 * Checks Gem.from on raw gems parsed from JSON. A gem needs an id, and records that are null, lack
 * an id or have an unknown type are skipped while the rest keep their order. Missing names, titles
 * and texts fall back to defaults.
 */
package com.renrilio.momentopearl.data.model.gem

import com.google.gson.Gson
import com.renrilio.momentopearl.R
import com.renrilio.momentopearl.data.model.RecordType
import com.renrilio.momentopearl.data.model.raw.RawGem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GemRulesTest {
    /**
     * Parses with plain Gson into RawGem and then converts, so each test only writes the JSON.
     */
    private fun gem(json: String) = Gem.from(Gson().fromJson(json, RawGem::class.java))

    @Test
    fun gemsWithoutIdAreDroppedAndBadRecordsSkipped() {
        assertNull(gem("""{"gem_name":"no id"}"""))
        assertNull(Gem.from(null))
        val gem = gem("""{"gem_id":"g","items":[null,{"type":"text","text":"no id"},{"id":"x","type":"video3d"},
            {"id":"1","type":"link","text":"127.0.0.1"},{"id":"2","type":"image","file":"a.jpg","date":5,"public":true},
            {"id":"3","type":"sound","title":"t"}]}""")!!
        // Of the six items, only the three with an id and a known type remain.
        assertEquals(listOf("1", "2", "3"), gem.records.map { it.id })
        assertEquals(RecordType.URL, gem.records[0].type)
        // A missing name, title or text falls back; a missing public flag is private
        val app = RuntimeEnvironment.getApplication()
        assertEquals(app.getString(R.string.empty_gem_name), gem.name)
        // A link with no title takes its text as its title.
        assertEquals("127.0.0.1", gem.records[0].title)
        assertFalse(gem.records[0].isPublic)
        // date is epoch milliseconds: 5 gives a Date 5 ms after the epoch.
        assertEquals(5L, gem.records[1].date!!.time)
        assertEquals(app.getString(R.string.empty_gem_record_name), gem.records[2].text)
        assertEquals("t", gem.records[2].title)
        assertNull(gem.lock)
    }
}
